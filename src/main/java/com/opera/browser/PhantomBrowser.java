/*
 * Declares PhantomBrowser as a public class with no fields or methods.
 */
package com.opera.browser;

public class PhantomBrowser {
}
