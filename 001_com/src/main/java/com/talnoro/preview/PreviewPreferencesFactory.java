/*
 * Provides a java.util.prefs backend that keeps user and system preference trees as properties
 * files under the directory named by the YUNX_DESKTOP_DATA_DIR environment variable. Each node
 * loads its own file when it is created and rewrites that file after every put or remove. A node
 * finds its children by decoding the file names in its scope's single flat directory. Both roots
 * are built with the factory, so creating the factory fails unless the variable is set.
 */
package com.talnoro.preview;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;
import java.util.stream.Stream;

public final class PreviewPreferencesFactory implements PreferencesFactory {
  private final Preferences user = new Node(null, "", "user");
  private final Preferences system = new Node(null, "", "system");

  @Override public Preferences userRoot() { return user; }
  @Override public Preferences systemRoot() { return system; }

  private static final class Node extends AbstractPreferences {
    final String scope; final Properties values = new Properties(); final Path directory; final Path file;
    Node(Node parent, String name, String scope) {
      super(parent, name); this.scope = scope;
      String raw = System.getenv("YUNX_DESKTOP_DATA_DIR");
      // This check runs for every node, not only the roots, so a missing or blank variable makes
      // any node creation throw.
      if (raw == null || raw.isBlank()) throw new IllegalStateException("Preview profile required");
      directory = Path.of(raw, "preview-preferences", scope);
      // Each node is stored in its own file, named by the URL-safe Base64 of its absolute path.
      file = directory.resolve(Base64.getUrlEncoder().withoutPadding().encodeToString(absolutePath().getBytes(StandardCharsets.UTF_8)) + ".properties");
      // Stored values are loaded only here, and every later read comes from memory.
      if (Files.exists(file)) try (InputStream input = Files.newInputStream(file)) { values.load(input); } catch (IOException error) { throw new UncheckedIOException(error); }
    }
    /**
     * Each put or remove rewrites the node's whole file at once rather than waiting for a flush.
     */
    @Override protected void putSpi(String key,String value){values.setProperty(key,value);persistValues();} @Override protected String getSpi(String key){return values.getProperty(key);} @Override protected void removeSpi(String key){values.remove(key);persistValues();} @Override protected String[] keysSpi(){return values.stringPropertyNames().toArray(new String[0]);}
    /**
     * Children come from the files of stored descendants. For node /a the prefix is /a/, and a
     * file for /a/b/c yields child b. The TreeSet merges duplicates and sorts the names. The
     * root's path is already /, so its prefix is not doubled.
     */
    @Override protected String[] childrenNamesSpi() throws BackingStoreException { if(!Files.exists(directory)) return new String[0]; Set<String> names=new TreeSet<>(); String prefix=absolutePath().equals("/")?"/":absolutePath()+"/"; try (Stream<Path>paths=Files.list(directory)) {paths.filter(path->path.toString().endsWith(".properties")).forEach(path->{String encoded=path.getFileName().toString();String raw=new String(Base64.getUrlDecoder().decode(encoded.substring(0,encoded.length()-".properties".length())),StandardCharsets.UTF_8);if(raw.startsWith(prefix)&&raw.length()>prefix.length())names.add(raw.substring(prefix.length()).split("/",2)[0]);});} catch(IOException error){throw new BackingStoreException(error);} return names.toArray(new String[0]);}
    /**
     * syncSpi does nothing, so changes written to disk elsewhere are never read back. flushSpi
     * writes the file even for an empty node, which lets its parent list it.
     */
    @Override protected AbstractPreferences childSpi(String name){return new Node(this,name,scope);} @Override protected void removeNodeSpi() throws BackingStoreException { try {Files.deleteIfExists(file);} catch(IOException error){throw new BackingStoreException(error);} } @Override protected void syncSpi(){} @Override protected void flushSpi(){if(!isRemoved())persistValues();}
    // Writes to a temporary file first, then moves it over the node's file.
    private void persistValues(){try{Files.createDirectories(directory);Path next=Files.createTempFile(directory,"prefs-",".tmp");try{try(OutputStream output=Files.newOutputStream(next)){values.store(output,"Acme independent-core preview");}Files.move(next,file,StandardCopyOption.REPLACE_EXISTING);}finally{Files.deleteIfExists(next);}}catch(IOException error){throw new UncheckedIOException(error);}}
  }
}
