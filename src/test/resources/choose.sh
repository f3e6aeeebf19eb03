#!/usr/bin/env bash
# Types the path $1 into the native (GTK) file or folder chooser that the program under test opened,
# again if it has not closed 10 s later. Needs xdotool and xprop on the test display.
chooser() {
  for x in $(xdotool search --onlyvisible --classname java); do
    xprop -id "$x" WM_WINDOW_ROLE 2>/dev/null | grep -q GtkFileChooserDialog && echo "$x"
  done
}
for i in $(seq 50); do w=$(chooser); [ -n "$w" ] && break; sleep 0.2; done
for try in 1 2 3; do
  [ -n "$w" ] || exit 1
  xdotool windowfocus --sync "$w"; sleep 0.5
  xdotool key ctrl+a; xdotool type --delay 20 "$1"; xdotool key Return
  for i in $(seq 50); do sleep 0.2; [ -z "$(chooser)" ] && exit 0; done
  w=$(chooser)
done
exit 1
