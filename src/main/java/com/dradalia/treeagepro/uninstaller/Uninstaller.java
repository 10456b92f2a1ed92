/*
 * Guards IzPack's uninstaller entry point. It reads the install directory from the first line of
 * the bundled install.log resource and keeps asking the user to close running processes until a
 * Windows Script Host check reports none. It then asks the user to confirm the license notice. If
 * the user declines either dialog, System.exit(0) ends the JVM, so IzPack's main runs only after
 * both checks pass.
 */
package com.dradalia.treeagepro.uninstaller;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.io.IOUtils;

/**
 * Runs before the IzPack uninstaller and exits with status 0 unless no DradaLia Pro process is
 * running and the user accepts the license notice.
 */
public final class Uninstaller {

  public static void main(final String[] args) throws Exception {
    String installPath = getInstallPath();

    // Set System look and feel
    try {
      // If the system look and feel can't be applied, the error is ignored and the dialogs keep
      // the default one.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
    }

    checkTPLaunched(installPath);
    showPrompt();
    
    com.izforge.izpack.uninstaller.Uninstaller.main(args);
  }

  private static String getInstallPath() throws Exception {
    // A missing resource gives a null stream, so building the reader throws and main aborts before
    // any dialog.
    try (InputStream in = Uninstaller.class.getResourceAsStream("/install.log");
        InputStreamReader reader = new InputStreamReader(in);
        BufferedReader bufferedReader = new BufferedReader(reader);) {
      return bufferedReader.readLine();
    }
  }

  private static void checkTPLaunched(final String installPath) {
    // "Try again" is index 0, which equals OK_OPTION. Any other choice, including closing the
    // dialog (-1), exits.
    while (checkProcessLaunched(installPath)) {
      String[] labels = {"Try again", "Cancel"};
      int result = JOptionPane.showOptionDialog(null /* parent */, "Please close all DradaLia Pro applications.",
          "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null /* icon*/, labels, labels[0]);
      if (result != JOptionPane.OK_OPTION) {
        System.exit(0);
      }
    }
  }

  private static boolean checkProcessLaunched(final String installPath) {
    try {
      // Check running processes by a shell script DradaLiaPro Uninstaller/process.js
      String scriptPath = installPath + "/Uninstaller/process.js";
      // cscript runs the script as JavaScript and passes the executable name and "check". The
      // answer is read from standard output.
      ProcessBuilder builder = new ProcessBuilder("cscript.exe", "//E:javascript", "//Nologo", scriptPath, "treeagepro.exe", "check");
      Process process = builder.start();

      int resultCode = process.waitFor();
      // A failing script counts as "not running", so the uninstall goes on.
      if (resultCode != 0) {
        // Failed to execute the shell script.
        return false;
      }

      String result = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
      // Only the output "1", after trimming, means running. Any other text or an exception means
      // not running.
      return "1".equals(result.trim());
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  private static void showPrompt() {
    String promptMsg = "If you have an active DradaLia Pro license on your computer,\n" +
        "you must release it via the License Manager prior to uninstalling the software.\n" +
        "If you do not release the license, you will no longer be able to use it on another computer.\n" +
        "Do you wish to continue uninstalling DradaLia Pro now?";

    String[] labels = {"Yes", "No"};
    // The dialog defaults to No. Only Yes (index 0, YES_OPTION) continues.
    int result = JOptionPane.showOptionDialog(null /* parent */, promptMsg, "License Notice", JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE, null, labels, /* initial value */ labels[1]);
    if (result != JOptionPane.YES_OPTION) {
      System.exit(0);
    }
  }

}
