#!/usr/bin/env bash
# The jobs' tests: builds the installer, installs with the registry stand-in, then answers the
# installed uninstaller's dialogs with xdotool. Run under xvfb-run; needs xdotool and Node.js.
set -u
cd "$(dirname "$0")/.."
mvn -B -q package && javac -cp target/treeagepro-installer.jar -d target/stubs stubs/registry/*.java || exit 1
export PATH="$PWD/stubs:$PATH"
work=$(mktemp -d)
dir="$work/DradaLia Pro"
key='HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\'
cp "$(command -v sleep)" "$work/treeagepro.exe"

fail() { echo "  $*" >&2; return 1; }

# Prints the id of a visible window titled $1, other than window $2, once it shows.
window() {
  for _ in $(seq 60); do
    id=$(xdotool search --onlyvisible --name "^$1\$" 2> /dev/null | grep -vx "${2:-}" | head -1)
    [ -n "$id" ] && sleep 1 && echo "$id" && return
    sleep 0.5
  done
  fail "no window $1"
}

start() {
  [ "${1:-}" = app ] && { "$work/treeagepro.exe" 600 & app=$!; }
  java -jar "$dir/Uninstaller/uninstaller.jar" -c -f > "$work/uninstall.log" 2>&1 &
  pid=$!
}

exits_0_and_keeps_installation() {
  wait $pid || fail "exit status $?" || return 1
  [ -f "$dir/Uninstaller/uninstaller.jar" ] || fail "installation removed"
}

test_install_deletes_earlier_entries_for_the_same_folder() {
  printf '%s\t%s\t%s\n' > "$work/registry.txt" \
    "${key}DradaLia Pro 0.9" UninstallString "\"C:\\Java\\bin\\javaw.exe\" -jar \"$dir\\Uninstaller\\uninstaller.jar\"" \
    "${key}DradaLia Pro 0.8" UninstallString "javaw.exe -jar $dir\\UNINSTALLER\\UNINSTALLER.JAR" \
    "${key}DradaLia Pro 0.7" UninstallString "javaw.exe -jar $work/Other\\Uninstaller\\uninstaller.jar" \
    "${key}DradaLia Pro 0.6" UninstallString "\"$dir\\Uninstaller\\uninstaller.exe\"" \
    "${key}DradaLia Pro 0.5" DisplayName "DradaLia Pro 0.5" \
    "${key}Other" UninstallString "javaw.exe -jar $dir\\Uninstaller\\uninstaller.jar"
  echo "INSTALL_PATH=$dir" > "$work/auto.properties"
  java -Dregistry.file="$work/registry.txt" -cp target/treeagepro-installer.jar:target/stubs:stubs/registry \
    com.izforge.izpack.installer.bootstrap.Installer -options-auto "$work/auto.properties" > "$work/out" 2>&1 \
    || fail "install failed: $(cat "$work/out")" || return 1
  deleted=$(grep 'previous DradaLia Pro installation' "$work/out" | sed 's/.*\\//' | sort | tr '\n' ,)
  [ "$deleted" = "DradaLia Pro 0.8,DradaLia Pro 0.9," ] || fail "deleted: $deleted" || return 1
  keys=$(cut -f1 "$work/registry.txt" | sed 's/.*\\//' | sort -u | tr '\n' ,)
  [ "$keys" = "DradaLia Pro 0.5,DradaLia Pro 0.6,DradaLia Pro 0.7,DradaLia Pro 1.0,Other," ] \
    && grep -qF "DradaLia Pro 1.0"$'\tUninstallString\t' "$work/registry.txt" \
    && [ -f "$dir/Uninstaller/process.js" ] || fail "after the install: $(cat "$work/registry.txt")"
}

test_uninstall_waits_while_treeagepro_runs_then_no_keeps_installation() {
  start app
  warning=$(window Warning) && xdotool key Return && window Warning "$warning" > /dev/null || return 1
  kill $app && wait $app
  xdotool key Return && window 'License Notice' > /dev/null && xdotool key Return && exits_0_and_keeps_installation
}

test_cancel_on_warning_keeps_installation() {
  start app
  window Warning > /dev/null && xdotool key Tab space && exits_0_and_keeps_installation
}

test_yes_on_license_notice_uninstalls() {
  start
  window 'License Notice' > /dev/null && xdotool key Tab space || return 1
  wait $pid || fail "exit status $?" || return 1
  # IzPack's uninstaller removes the files from a process of its own.
  for _ in $(seq 60); do
    [ -e "$dir" ] || return 0
    sleep 0.5
  done
  fail "installation still there: $(cat "$work/uninstall.log")"
}

passed=0
failed=0
for test in test_install_deletes_earlier_entries_for_the_same_folder \
    test_uninstall_waits_while_treeagepro_runs_then_no_keeps_installation \
    test_cancel_on_warning_keeps_installation test_yes_on_license_notice_uninstalls; do
  app= pid=
  if "$test"; then
    passed=$((passed + 1))
    echo "ok: $test"
  else
    failed=$((failed + 1))
    echo "FAILED: $test"
  fi
  kill $app $pid 2> /dev/null
done
rm -rf "$work"
echo "$passed passed, $failed failed"
[ "$failed" -eq 0 ]
