# Stand-in for the device's system fonts: lays /system/fonts with copies of the machine's DejaVu fonts.
set -euo pipefail
src=/usr/share/fonts/truetype/dejavu
dst=/system/fonts
mkdir -p "$dst"
while read -r name from; do
  cp "$src/$from" "$dst/$name"
done <<'LIST'
DroidSans.ttf DejaVuSans.ttf
DroidSans-Bold.ttf DejaVuSans-Bold.ttf
DroidSansMono.ttf DejaVuSansMono.ttf
DroidSerif-Regular.ttf DejaVuSerif.ttf
DroidSerif-Bold.ttf DejaVuSerif-Bold.ttf
DroidSerif-Italic.ttf DejaVuSerif-Italic.ttf
DroidSerif-BoldItalic.ttf DejaVuSerif-BoldItalic.ttf
DroidSansFallback.ttf DejaVuSans.ttf
DroidSansJapanese.ttf DejaVuSans.ttf
LIST
