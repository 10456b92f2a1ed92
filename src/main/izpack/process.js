// Windows Script Host JScript, run by the uninstaller as
//   cscript.exe //E:javascript //Nologo process.js <image name> check
// Prints 1 when a process with that image name is running, else 0.
var args = WScript.Arguments;
if (args.Item(1) != "check") {
  WScript.Quit(1);
}

var wmi = GetObject("winmgmts:\\\\.\\root\\cimv2");
var processes = wmi.ExecQuery("SELECT * FROM Win32_Process WHERE Name = '" + args.Item(0) + "'");
WScript.Echo(processes.Count > 0 ? "1" : "0");
