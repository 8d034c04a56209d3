/*
 * Applies staged update patches once a running application has exited, then starts that
 * application again. main checks a four-argument command line, polls findProcess until the given
 * PID disappears, then shows a progress frame and walks each version folder under __patch on a
 * worker thread. Each file in a version folder is either a top-level __del list handled by
 * handleDelFile, a PDIFF file merged into the existing target by handlePacket, or a whole file
 * moved over its target. Errors from each step are appended to updater_error.txt by updater_error
 * and the run carries on, ending by starting the return executable.
 */
package updater;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class Updater {

    /**
     * Created on the event thread and then updated from the worker thread through setProgress.
     */
    static NewJFrame frame;
    public static String returnExecutable;
    public static boolean debug;
    /**
     * Resolved against the working directory; each subfolder holds the files of one version.
     */
    final static String tmp_patch_folder = "__patch";

    public static void main(final String[] args) {
        // Expected arguments are the marker "CraftY", the executable to start afterwards, the PID
        // to wait for, and a flag that is "1" for debug.
        if (args.length == 4 && args[0].equals("CraftY")) {
            //Get returnExecutable name
            returnExecutable = args[1];
            //Debug flag
            debug = args[3].equals("1");

            //Get the PID of the application, and poll till it exits
            int pid = Integer.parseInt(args[2]);
            try {
                // findProcess also returns true when its own check fails, so a failing check keeps
                // this loop polling.
                while (Updater.findProcess(pid)) {
                    Thread.sleep(500L);
                }
                Thread.sleep(1000L);
            } catch (Exception ex) {
                updater_error(ex);
            }

            //Initialize frames with GUI
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    frame = new NewJFrame();
                    frame.setVisible(true);
                    // Patching runs off the event thread so the frame can repaint while progress
                    // values arrive.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000L);
                            } catch (Exception ex) {
                            }
                            frame.setProgress(50);
                            // An empty path becomes the working directory when made absolute, so
                            // every target path ends up relative to it.
                            File dir = new File("");
                            // __patch must exist as a folder here, because list returns null when
                            // it does not.
                            String[] versions = (new File(tmp_patch_folder)).list(new DirectoryFileFilter());
                            List<String> versions_list = Arrays.asList(versions);
                            // Plain string order, so a folder "10" sorts before "9"; later
                            // versions overwrite files from earlier ones.
                            Collections.sort(versions_list);
                            versions = new String[versions.length];
                            versions_list.toArray(versions);
                            for (String version : versions) {
                                File version_folder = new File(tmp_patch_folder + File.separator + version);
                                List<File> listFiles = new ArrayList<File>(listFilesR(version_folder));
                                double current = 0;
                                // An empty version folder gives a total of zero, but the loop body
                                // then never runs, so nothing divides by it.
                                final double total = listFiles.size();
                                for (File f : listFiles) {
                                    String remove_string = tmp_patch_folder + File.separator + version + File.separator;
                                    // Only a __del directly inside the version folder is a delete
                                    // list; a nested __del is patched like any other file.
                                    boolean isDel = f.getName().equals("__del") && f.getParentFile().equals(version_folder);
                                    if (isDel) {
                                        handleDelFile(f, remove_string);
                                        current++;
                                        // For example, after 3 of 12 files the bar shows 3 * 100 /
                                        // 12 = 25.
                                        frame.setProgress((int) (current * 100 / total));
                                        continue;
                                    }
                                    try {
                                        String rpath = getRelativePath(f, dir);
                                        // For example, "__patch/1.2/lib/a.jar" with the prefix
                                        // "__patch/1.2/" becomes "lib/a.jar".
                                        String target_path = rpath.replace(remove_string, "");
                                        FileInputStream fis = new FileInputStream(f);
                                        byte magic[] = new byte[5];
                                        // A file shorter than five bytes leaves zero bytes in the
                                        // array, never matches "PDIFF", and is moved as a whole
                                        // file.
                                        fis.read(magic);
                                        String magic_s = new String(magic);
                                        if (magic_s.equals("PDIFF")) {
                                            // The stream is now past the five magic bytes;
                                            // handlePacket reads on through the stream's channel,
                                            // which shares that position.
                                            handlePacket(fis, new File(target_path));
                                            fis.close();
                                            deleteQuietly(f);
                                        } else {
                                            fis.close();
                                            // Removing the old target first lets the rename land
                                            // on its path, and mkdirs creates the parent folders
                                            // of new files.
                                            deleteQuietly(new File(target_path));
                                            new File(target_path).getAbsoluteFile().getParentFile().mkdirs();
                                            f.renameTo(new File(target_path));
                                        }
                                    } catch (Exception ex) {
                                        updater_error(ex);
                                    }
                                    current++;
                                    frame.setProgress((int) (current * 100 / total));
                                }
                            }
                            try {
                                frame.setProgress(100);
                                Thread.sleep(1000L);
                                frame.dispose();
                                // Started relative to the working directory.
                                new ProcessBuilder("./" + returnExecutable).start();
                            } catch (Exception ex) {
                                updater_error(ex);
                            }
                        }
                    }).start();
                }
            });
        } else {
            JOptionPane.showMessageDialog(null, "updater cannot run directly");
        }
    }

    //Deletes every file listed (one per line) in the given file
    static void handleDelFile(File f, String remove_fragment) {
        try {
            FileChannel fch = FileChannel.open(f.toPath(), StandardOpenOption.READ);
            ByteBuffer bb = ByteBuffer.allocate((int) fch.size());
            fch.read(bb);
            fch.close();
            // Both slash kinds become the platform separator, so a list written on one system
            // works on another; quoteReplacement keeps a backslash separator literal.
            String whole = new String(bb.array()).replaceAll("[\\\\/]", Matcher.quoteReplacement(File.separator));
            // Splits on any line-ending style; blank lines are skipped below.
            String files[]
                  = whole.split("\r\n|\n|\r");
            File base = new File("").getAbsoluteFile();
            for (String file : files) {
                if (file.trim().length() > 0) {
                    File target = new File(file);
                    // Entries that resolve outside the working directory, such as "../x" or an
                    // absolute path elsewhere, are skipped.
                    if (isInsideFolder(target, base)) {
                        deleteQuietly(target);
                    }
                }
            }
        } catch (Exception ex) {
            updater_error(ex);
        }
    }

    private static boolean isInsideFolder(File file, File folder) throws IOException {
        // Canonical paths resolve ".." and links, and Path.startsWith compares whole name
        // elements, so "/app2" is not inside "/app".
        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    }

    static void handlePacket(FileInputStream f1, File f2) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            FileChannel fch1 = f1.getChannel();
            // Opened without CREATE, so the target must already exist.
            FileChannel fch2 = FileChannel.open(f2.toPath(), StandardOpenOption.WRITE, StandardOpenOption.READ);
            int index, packetsize, filesize;
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            fch1.read(buffer);
            buffer.rewind();
            // After the magic come two little-endian ints, the packet size and the final file
            // size, then records of a 4-byte packet index followed by packetsize bytes.
            packetsize = buffer.getInt();
            buffer.rewind();
            fch1.read(buffer);
            buffer.rewind();
            filesize = buffer.getInt();
            buffer.rewind();
            //Continue while not end of channel
            while (fch1.position() < fch1.size()) {
                //Get position of packet
                fch1.read(buffer);
                // Rewinding between reads lets the one 4-byte buffer be reused for every int.
                buffer.rewind();
                index = buffer.getInt();
                buffer.rewind();
                // Each index counts packets, not bytes. With a packetsize of 4096, index 3
                // writes at byte 12288. The product is int arithmetic, so it overflows
                // for files past 2 GiB.
                fch2.position(index * packetsize);
                //Write packet to new file
                fch1.transferTo(fch1.position(), packetsize, fch2);
                //Seek fch1 to next packet
                fch1.position(fch1.position() + packetsize);
            }
            // Cuts the file back when the new version is shorter than the old one; packets written
            // past the old end have already made it longer.
            fch2.truncate(filesize);
            fch2.close();
        } catch (Exception ex) {
            updater_error(ex);
        }
    }

    /**
     * Returns the file's path below the folder, or null when the file is not under it.
     */
    static String getRelativePath(File file, File folder) {
        String filePath = file.getAbsolutePath();
        String folderPath = folder.getAbsolutePath();
        if (filePath.startsWith(folderPath)) {
            // The + 1 skips the separator: folder "/home/u" and file "/home/u/__patch/x" give
            // "__patch/x".
            return filePath.substring(folderPath.length() + 1);
        } else {
            return null;
        }
    }

    final String error_log = "crafty_error.txt";

    /**
     * Returns true when a line of the platform's process list matches the PID, and also when the
     * check itself fails, so callers keep waiting.
     */
    static boolean findProcess(int pid) {
        try {
            String line;
            Pattern ptrn;
            ProcessBuilder b;
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
                b = new ProcessBuilder("cmd.exe", "/C \"tasklist /FI \"PID eq " + pid + "\" \"");
            } else {
                b = new ProcessBuilder("/bin/sh", "-c", "ps --pid=" + pid);
            }
            b.redirectErrorStream(true);
            Process p = b.start();

            InputStream is = p.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            boolean found = false;
            //Regexp
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
                // In tasklist output the PID sits between whitespace after the image name; in ps
                // output a line starts with optional spaces and the PID.
                ptrn = Pattern.compile(".*?\\s\\s*" + pid + "\\s\\s*.*");
            } else {
                ptrn = Pattern.compile("\\s*" + pid + ".*");
            }
            // Reading stops at the first matching line with found set; otherwise it runs to the
            // end with found false.
            while ((line = br.readLine()) != null && !(found = ptrn.matcher(line).matches())) {

            }
            p.waitFor();
            br.close();
            p.getOutputStream().close();
            return found;
        } catch (Exception ex) {
            updater_error(ex);
            return true;
        }
    }

    static void updater_error(Exception ex) {
        // Created first because opening with WRITE alone does not create the file; a failure while
        // logging is ignored.
        File error_file = new File("updater_error.txt");
        try {
            error_file.createNewFile();
            FileChannel fc = FileChannel.open(error_file.toPath(), StandardOpenOption.WRITE);
            // Moving to the end makes each message an append, followed by a blank line.
            fc.position(fc.size());
            fc.write(ByteBuffer.wrap((ex.getMessage() + "\n\n").getBytes()));
            fc.close();
        } catch (Exception ex1) {
        }
    }

    static void deleteQuietly(File file) {
        try {
            boolean deleted = file.delete();
            // Busy-waits until the file disappears, but only after a delete that succeeded. A
            // file that cannot be deleted, such as a locked file or a non-empty folder, is left.
            while (deleted && file.exists()) {

            }
        } catch (Exception ex) {

        }
    }

    /**
     * Collects regular files only, depth-first, leaving the folders themselves out.
     */
    static ArrayList<File> listFilesR(File dir) {
        ArrayList<File> files = new ArrayList<File>();
        listFilesR_helper(dir, files);
        return files;
    }

    static void listFilesR_helper(File dir, ArrayList<File> files) {
        // The order of entries depends on the file system, so files within a version are handled
        // in no set order.
        File[] list = dir.listFiles();
        for (File file : list) {
            if (file.isFile()) {
                files.add(file);
            } else {
                listFilesR_helper(file, files);
            }
        }
    }
}
