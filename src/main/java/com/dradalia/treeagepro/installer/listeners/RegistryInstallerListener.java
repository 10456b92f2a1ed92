/*
 * Extends IzPack's registry listener so that, after packs are unpacked, uninstall entries under
 * HKEY_LOCAL_MACHINE that carry the product prefix and whose UninstallString points at an
 * uninstaller jar in the current install directory are deleted before the parent's own afterPacks
 * runs. The constructor takes one registry instance, and both afterPacks and the check method use
 * it. The root is set once before enumeration, so the later getValue and deleteKey calls read from
 * and delete in the same hive.
 */
package com.dradalia.treeagepro.installer.listeners;

import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.exception.NativeLibException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.api.rules.RulesEngine;
import com.izforge.izpack.api.substitutor.VariableSubstitutor;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.unpacker.IUnpacker;
import com.izforge.izpack.util.Housekeeper;

import java.io.File;
import java.util.List;

/**
 * Removes Windows uninstall registry entries left by an earlier DradaLia Pro installation into the
 * same directory, then lets the IzPack listener do its normal work.
 */
public class RegistryInstallerListener extends com.izforge.izpack.event.RegistryInstallerListener {

  private final InstallData installData;
  private final RegistryHandler registry;

  public RegistryInstallerListener(final IUnpacker unpacker, final VariableSubstitutor variableSubstitutor,
      final InstallData installData, final UninstallData uninstallData, final Resources resources,
      final RulesEngine rulesEngine, final Housekeeper housekeeper,
      final RegistryDefaultHandler handler) {
    super(unpacker, variableSubstitutor, installData, uninstallData, resources, rulesEngine,
        housekeeper, handler);

    this.installData = installData;
    // Keeps the handler's registry instance so this class can query and delete keys itself.
    this.registry = handler.getInstance();
  }

  @Override
  public void afterPacks(final List<Pack> packs, final ProgressListener listener) {
    try {
      // Enumerate subkeys under this path
      this.registry.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
      String[] subkeys = this.registry.getSubkeys("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\");

      if (subkeys == null) {
        // Returning here also skips the super.afterPacks call below.
        return;
      }

      for (String subkey : subkeys) {
        // Check if it is a previous installation of DradaLia Pro, and if it is, delete it
        String subkeyPath = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + subkey;
        if (this.isPreviousTPInstallation(subkeyPath, subkey)) {
          System.out.println("Deleting registry key from a previous DradaLia Pro installation: " + subkeyPath);
          this.registry.deleteKey(subkeyPath);
        }
      }
    } catch (Exception e) {
      // Registry failures are only printed, so the parent's afterPacks still runs.
      e.printStackTrace();
    }

    super.afterPacks(packs, listener);
  }

  // Check whether the installation directory saved in Windows Registry
  // is the same as the current installation directory.
  private boolean isPreviousTPInstallation(String path, String subkey) throws NativeLibException {
    // The cheap name check comes first, so values are read only for keys with the product prefix.
    if (!subkey.startsWith("DradaLia Pro")) {
      return false;
    }
    
    RegDataContainer container = this.registry.getValue(path, "UninstallString");
    if (container == null) {
      return false;
    }
    
    String data = container.getStringData();
    String marker = " -jar ";
    int index = data.indexOf(marker);
    if (index < 0) {
      return false;
    }
    
    String installedPath = data.substring(index + marker.length());
    while (installedPath.startsWith("\"")) {
      installedPath = installedPath.substring(1);
    }
    while (installedPath.endsWith("\"")) {
      installedPath = installedPath.substring(0, installedPath.length() - 1);
    }
    
    String uninstallerMarker = "\\uninstaller\\uninstaller.jar";
    // Only the candidate is lower-cased, so the suffix matches in any case. Cutting the marker's
    // length then leaves C:\App.
    if (installedPath.toLowerCase().endsWith(uninstallerMarker)) {
      installedPath = installedPath.substring(0, installedPath.length() - uninstallerMarker.length());
      
      File currentFile = new File(this.installData.getInstallPath());
      File installedFile = new File(installedPath);
      // Only an entry for the directory now being installed into matches, so other installs with
      // the same prefix keep their keys.
      return currentFile.equals(installedFile);
    } else {
      return false;
    }
  }
}
