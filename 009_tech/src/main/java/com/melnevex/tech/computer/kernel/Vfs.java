package com.melnevex.tech.computer.kernel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Mounts drives into one tree of absolute paths. Paths are normalized with {@link #normalize}: backslashes
 * become slashes, {@code .}/{@code ..} are applied and names are lower-cased. This class holds no lock.
 */
public final class Vfs {

  public record Mount(String path, Drive drive) {}

  private final List<Mount> mounts = new ArrayList<>();

  /** Mount a drive; a duplicate path replaces the old mount. The table keeps longest paths first. */
  public void mount(String path, Drive drive) {
    // Equality is exact, so the path must already be normalized for a duplicate to be found.
    mounts.removeIf(m -> m.path().equals(path));
    mounts.add(new Mount(path, drive));
    // Longest first lets resolve() take the first prefix match as the most specific; the root "/"
    // sorts last.
    mounts.sort((a, b) -> b.path().length() - a.path().length());
  }

  /** The mounts with a present drive, shortest path first. */
  public List<Mount> mounts() {
    List<Mount> out = new ArrayList<>();
    // Walking the longest-first table backwards gives shortest first; mounts without a disk are
    // left out.
    for (int i = mounts.size() - 1; i >= 0; i--) if (mounts.get(i).drive().present()) out.add(mounts.get(i));
    return out;
  }

  // ---- normalization ----------------------------------------------------------------------------------

  /** Resolve {@code path} against {@code cwd} into a clean, lower-cased absolute path. Applies
   *  {@code .}/{@code ..}; a leading {@code /} makes it absolute. */
  public static String normalize(String cwd, String path) {
    String p = path == null ? "" : path.strip().replace('\\', '/');
    // A relative path joins cwd; an empty or null cwd counts as the root.
    if (!p.startsWith("/")) p = (cwd == null || cwd.isEmpty() ? "/" : cwd) + "/" + p;
    List<String> parts = new ArrayList<>();
    for (String seg : p.split("/")) {
      if (seg.isEmpty() || seg.equals(".")) continue;
      if (seg.equals("..")) {
        // ".." at the root stays at the root, so "/../a" becomes "/a".
        if (!parts.isEmpty()) parts.remove(parts.size() - 1);
      } else parts.add(seg.toLowerCase(Locale.ROOT));
    }
    // Every result starts with "/" and has no trailing slash; an empty result is "/".
    return "/" + String.join("/", parts);
  }

  /** Last segment of an absolute path ("/" -> ""). */
  public static String name(String absolute) {
    int slash = absolute.lastIndexOf('/');
    // On "/" this returns "", since nothing follows the only slash.
    return slash < 0 ? absolute : absolute.substring(slash + 1);
  }

  /** Parent of an absolute path ("/" is its own parent). */
  public static String parent(String absolute) {
    int slash = absolute.lastIndexOf('/');
    return slash <= 0 ? "/" : absolute.substring(0, slash);
  }

  // ---- mount resolution -------------------------------------------------------------------------------

  /** A resolved absolute path: where it lands ({@code rel} is drive-relative, {@code ""} = the mount root). */
  public record Resolved(Mount mount, String rel) {
    public Drive drive() { return mount.drive(); }
  }

  /** Resolve an absolute path to its mount and drive-relative path. Named mounts win by longest prefix; a mount
   *  at the root takes everything else. Throws when nothing is mounted there or the drive holds no disk. */
  public Resolved resolve(String absolute) {
    for (Mount m : mounts) {
      // Sorted last, the root is reached only after every named mount failed to match, and it is
      // returned without checking that its drive holds a disk.
      if (m.path().equals("/")) return new Resolved(m, absolute.length() <= 1 ? "" : absolute.substring(1));
      if (absolute.equals(m.path())) {
        if (!m.drive().present()) throw new FsException(m.path() + ": no disk in the drive");
        return new Resolved(m, "");
      }
      // Matching on path plus "/" keeps "/disk" from claiming "/disk2".
      if (absolute.startsWith(m.path() + "/")) {
        if (!m.drive().present()) throw new FsException(m.path() + ": no disk in the drive");
        return new Resolved(m, absolute.substring(m.path().length() + 1));
      }
    }
    throw new FsException("nothing is mounted at " + absolute);
  }

  /** {@code absolute} is a drive's mount point (other than the root). */
  private boolean isMountPoint(String absolute) {
    for (Mount m : mounts) if (!m.path().equals("/") && m.path().equals(absolute)) return true;
    return false;
  }

  /** Exists anywhere in the tree? Unreachable paths are simply absent (never throws). */
  public boolean exists(String absolute) {
    // Mount points answer from their drive's presence, not from the root drive, which may hold
    // nothing there.
    if (isMountPoint(absolute)) return mountPresent(absolute);
    try {
      Resolved r = resolve(absolute);
      return r.drive().exists(r.rel());
    } catch (FsException e) {
      return false; // unmounted / no disk in the drive = not reachable
    }
  }

  /** Whether the drive mounted at {@code absolute} holds a disk. */
  private boolean mountPresent(String absolute) {
    for (Mount m : mounts) if (m.path().equals(absolute)) return m.drive().present();
    return false;
  }

  /** Is a folder? Unreachable = not a folder. */
  public boolean isDir(String absolute) {
    if (isMountPoint(absolute)) return mountPresent(absolute);
    try {
      Resolved r = resolve(absolute);
      return r.drive().isDir(r.rel());
    } catch (FsException e) {
      return false;
    }
  }

  public String read(String absolute) {
    Resolved r = resolve(absolute);
    return r.drive().read(r.rel());
  }

  /** List a folder's entries plus a folder entry for each present mount point directly beneath it. A missing
   *  path throws "no such folder: ...". */
  public List<Drive.Entry> list(String absolute) {
    if (!isDir(absolute)) {
      if (exists(absolute)) throw new FsException(absolute + " is a file, not a folder");
      throw new FsException("no such folder: " + absolute);
    }
    Resolved r = resolve(absolute);
    List<Drive.Entry> out = new ArrayList<>(r.drive().list(r.rel()));
    String prefix = absolute.equals("/") ? "/" : absolute + "/";
    for (Mount m : mounts) {
      // Mounts without a disk are hidden from listings.
      if (m.path().equals("/") || !m.drive().present() || !m.path().startsWith(prefix)) continue;
      String rest = m.path().substring(prefix.length());
      if (rest.contains("/")) continue;                       // not a direct child
      out.removeIf(e -> e.name().equals(rest));               // mount point shadows any same-named file
      // Mount entries go to the front with size 0; listed in table order, so the last inserted is
      // first.
      out.add(0, new Drive.Entry(rest, true, 0));
    }
    return out;
  }

  // ---- mutation ---------------------------------------------------------------------------------------

  /** Write a file at an absolute, normalized path. The parent must already be a folder. */
  public void write(String absolute, String content) {
    guardMount(absolute);
    if (isDir(absolute)) throw new FsException(absolute + " is a folder");
    String parent = parent(absolute);
    if (!isDir(parent)) throw new FsException("no such folder: " + parent);
    Resolved r = resolve(absolute);
    r.drive().write(r.rel(), content);
  }

  /** Create a folder, making parents as needed. An existing folder is fine. */
  public void mkdir(String absolute) {
    guardMount(absolute);
    if (isDir(absolute)) return;
    if (exists(absolute)) throw new FsException(absolute + " already exists as a file");
    String parent = parent(absolute);
    // Recursion creates missing parents from the top down; a parent that is a file fails in its
    // own call.
    if (!isDir(parent)) mkdir(parent);
    Resolved r = resolve(absolute);
    r.drive().mkdir(r.rel());
  }

  /** Delete a file or folder. A mount point cannot be deleted. */
  public void delete(String absolute) {
    guardMount(absolute);
    if (!exists(absolute)) throw new FsException("no such file or folder: " + absolute);
    Resolved r = resolve(absolute);
    r.drive().delete(r.rel());
  }

  /** Copy a file, or a folder recursively. */
  public void copy(String from, String to) {
    if (from.equals(to)) throw new FsException("cannot copy a file onto itself");
    if (isDir(from)) {
      // Without this the recursive copy would keep finding the folder it is creating.
      if (to.startsWith(from + "/")) throw new FsException("cannot copy a folder into itself");
      mkdir(to);
      for (Drive.Entry e : list(from)) copy(child(from, e.name()), child(to, e.name()));
      return;
    }
    String body = read(from);
    if (body == null) throw new FsException("no such file: " + from);
    write(to, body); // write rejects a target that exists as a folder
  }

  /** Move a file or folder (copy then delete). */
  public void move(String from, String to) {
    // Identical paths return before copy, which would otherwise throw.
    if (from.equals(to)) return;
    copy(from, to);
    // Not atomic: if copy throws midway, part of the target may exist and the source stays; if
    // delete throws, both remain.
    delete(from);
  }

  public static String child(String dir, String name) {
    return dir.equals("/") ? "/" + name : dir + "/" + name;
  }

  /** The root and mount points cannot be written, made or deleted. */
  private void guardMount(String absolute) {
    if (absolute.equals("/")) throw new FsException("that is the root of the drive");
    if (isMountPoint(absolute)) {
      throw new FsException(absolute + " is where a drive is mounted");
    }
  }
}
