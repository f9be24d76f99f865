package com.opera;

import java.util.Stack;

/**
 * A stack of cleanup tasks. run() pops and runs them, the latest added first,
 * until the stack is empty.
 */
public class OperaCleaner extends Stack<Runnable> {
  private static final long serialVersionUID = 1L;
  
  /**
   * Tasks pushed by a running task are also run before this returns.
   */
  public void run() {
    while( ! isEmpty() ) {
      Runnable cleaner = pop();
      cleaner.run();
    }
  }
}
