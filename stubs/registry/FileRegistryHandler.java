/*
 * Stand-in for the Windows registry, for running the installer where there is none: IzPack takes
 * it as its registry handler on Unix through TargetPlatformFactory.properties beside it. It keeps
 * the values in the text file named by the system property registry.file, one a line: the key with
 * its root, the value name and the data as text, separated by tabs (see README). Only the members
 * that the install calls are here.
 */

import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.core.os.RegistryHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no state but the chosen root: every lookup rereads the whole file, and every change
 * rewrites it in full.
 */
public class FileRegistryHandler extends RegistryHandler {

  private final Path file = Paths.get(System.getProperty("registry.file", "registry.txt"));
  private String root = "HKEY_LOCAL_MACHINE";

  @Override
  public void setRoot(final int root) {
    for (Map.Entry<String, Integer> entry : ROOT_KEY_MAP.entrySet()) {
      if (entry.getValue() == root && entry.getKey().startsWith("HKEY_")) {
        this.root = entry.getKey();
      }
    }
  }

  @Override
  public String[] getSubkeys(final String key) {
    String prefix = this.key(key) + "\\";
    Set<String> subkeys = new LinkedHashSet<>();
    for (String line : this.lines()) {
      if (line.startsWith(prefix)) {
        subkeys.add(line.substring(prefix.length()).split("[\\\\\t]")[0]);
      }
    }
    return subkeys.toArray(new String[0]);
  }

  @Override
  public RegDataContainer getValue(final String key, final String value) {
    String prefix = this.key(key) + "\t" + value + "\t";
    for (String line : this.lines()) {
      if (line.startsWith(prefix)) {
        return new RegDataContainer(line.substring(prefix.length()));
      }
    }
    return null;
  }

  @Override
  public void setValue(final String key, final String value, final String contents) {
    this.replace(this.key(key) + "\t" + value + "\t", contents);
  }

  @Override
  public void setValue(final String key, final String value, final long contents) {
    // Unlike the Windows registry, which keeps such a number as a numeric value, this stores its
    // decimal text, so getValue later returns it as a string.
    this.setValue(key, value, Long.toString(contents));
  }

  @Override
  public void deleteKey(final String key) {
    this.replace(this.key(key) + "\t", null);
  }

  // The key's full name: the root, then the path without a trailing backslash.
  private String key(final String path) {
    return this.root + "\\" + path.replaceAll("\\\\+$", "");
  }

  private List<String> lines() {
    try {
      return Files.exists(this.file) ? Files.readAllLines(this.file) : new ArrayList<>();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // Removes the lines that start with prefix and, unless contents is null, adds prefix + contents.
  private void replace(final String prefix, final String contents) {
    List<String> lines = this.lines();
    lines.removeIf(line -> line.startsWith(prefix));
    if (contents != null) {
      lines.add(prefix + contents);
    }
    try {
      Files.write(this.file, lines);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
