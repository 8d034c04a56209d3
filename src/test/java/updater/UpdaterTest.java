/*
 * Drives Updater against real files in the working directory: main applies numbered version
 * folders under __patch and then starts the given executable, handlePacket writes PDIFF packets
 * into an existing file, handleDelFile deletes listed paths, and findProcess checks whether a pid
 * is alive. The static helpers build the fixtures: shell processes whose pid is known, PDIFF byte
 * arrays, and file reads and writes. Tests share the working directory and leave their files
 * behind, so each one writes its own inputs before running.
 */
package updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

// Runs in surefire's working directory, target/work, which Updater resolves every path against.
public class UpdaterTest {

    @Test
    public void updateRunAppliesVersionsAndStartsExecutable() throws Exception {
        // The marker and error log are removed first, so files left by an earlier run cannot make
        // the assertions pass.
        File marker = new File("restarted");
        marker.delete();
        new File("updater_error.txt").delete();
        write("a.txt", "old".getBytes());
        write("__patch/1/a.txt", "v1".getBytes());
        write("__patch/2/a.txt", "v2".getBytes());
        write("sub/b.txt", "old".getBytes());
        write("__patch/1/sub/b.txt", "new".getBytes());
        write("__patch/1/newdir/c.txt", "added".getBytes());
        write("data.bin", "abcdefghijkl".getBytes());
        // Packet 1 with size 4 starts at offset 4, turning abcdefghijkl into abcdWXYZjkl, which
        // the file size of 8 then cuts to abcdWXYZ.
        write("__patch/1/data.bin", pdiff(4, 8, new int[]{1}, "WXYZ"));
        // A patch whose target does not exist must leave it uncreated and record the name in
        // updater_error.txt.
        write("__patch/2/missing.bin", pdiff(4, 8, new int[]{1}, "WXYZ"));
        write("gone.txt", "x".getBytes());
        write("__patch/2/__del", "gone.txt\n".getBytes());
        // A plain file directly under __patch is not a version folder and must be skipped.
        write("__patch/notes.txt", "not a version folder".getBytes());
        write("run.sh", "#!/bin/sh\ntouch restarted\n".getBytes());
        new File("run.sh").setExecutable(true);
        Process app = startShell("sleep 2");

        // The test requires main to return only after the process with the given pid has stopped.
        Updater.main(new String[]{"CraftY", "run.sh", String.valueOf(pid(app)), "0"});
        assertFalse(app.isAlive());
        // The executable runs on its own, so the marker is polled for up to 100 × 200 ms, about 20
        // seconds.
        for (int i = 0; i < 100 && !marker.exists(); i++) {
            Thread.sleep(200L);
        }

        assertTrue(marker.exists());
        assertEquals("v2", read("a.txt"));
        assertEquals("new", read("sub/b.txt"));
        assertEquals("added", read("newdir/c.txt"));
        assertEquals("abcdWXYZ", read("data.bin"));
        assertFalse(new File("gone.txt").exists());
        assertFalse(new File("missing.bin").exists());
        assertTrue(read("updater_error.txt").contains("missing.bin"));
    }

    @Test
    public void directRunShowsMessage() throws Exception {
        // With no arguments main blocks on a modal message, so it runs on its own thread while
        // this one looks for the dialog.
        Thread run = new Thread(new Runnable() {
            @Override
            public void run() {
                Updater.main(new String[0]);
            }
        });
        run.start();
        JDialog dialog = null;
        // Polls for up to 50 × 200 ms, about 10 seconds, for a dialog that is showing.
        for (int i = 0; i < 50 && dialog == null; i++) {
            Thread.sleep(200L);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    dialog = (JDialog) w;
                }
            }
        }
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        assertEquals("updater cannot run directly", pane.getMessage());
        // Closing the dialog must let main return, which the join with a five-second limit then
        // checks.
        dialog.dispose();
        run.join(5000L);
        assertFalse(run.isAlive());
    }

    @Test
    public void packetsLandAtIndexTimesSizeAndFileIsCut() throws Exception {
        write("target.bin", "abcdefghijkl".getBytes());
        // Index 2 puts XYZ at offset 6 and index 0 puts PQR at offset 0, giving PQRdefXYZjkl,
        // which the file size of 7 cuts to PQRdefX.
        write("patch.bin", pdiff(3, 7, new int[]{2, 0}, "XYZPQR"));
        FileInputStream fis = new FileInputStream("patch.bin");
        // handlePacket expects the stream to be past the five magic bytes.
        fis.read(new byte[5]);
        Updater.handlePacket(fis, new File("target.bin"));
        fis.close();
        assertEquals("PQRdefX", read("target.bin"));
        assertFalse(isOpen(new File("target.bin")));
    }

    @Test(timeout = 10000L)
    public void delFileDeletesListedFilesInsideWorkingFolderOnly() throws Exception {
        write("del/full/keep.txt", "x".getBytes());
        write("del/lf.txt", "x".getBytes());
        write("del/crlf.txt", "x".getBytes());
        write("del/backslash.txt", "x".getBytes());
        write("../outside.txt", "x".getBytes());
        File absolute = File.createTempFile("updater", ".txt");
        absolute.deleteOnExit();
        // Only the three plain files inside the working folder may go; the folder entry, the
        // parent-relative path and the absolute path must survive.
        write("del.list", ("del/full\ndel/crlf.txt\r\ndel/lf.txt\ndel\\backslash.txt\n../outside.txt\n" + absolute.getAbsolutePath() + "\n").getBytes());

        Updater.handleDelFile(new File("del.list"), "");

        assertFalse(new File("del/lf.txt").exists());
        assertFalse(new File("del/crlf.txt").exists());
        assertFalse(new File("del/backslash.txt").exists());
        assertTrue(new File("del/full/keep.txt").exists());
        assertTrue(new File("../outside.txt").exists());
        assertTrue(absolute.exists());
    }

    @Test
    public void findProcessSeesRunningProcessOnly() throws Exception {
        Process p = startShell("sleep 30");
        int pid = pid(p);
        assertTrue(Updater.findProcess(pid));
        p.destroy();
        p.waitFor();
        assertFalse(Updater.findProcess(pid));
    }

    static Process startShell(String command) throws Exception {
        // The shell prints its own pid and then exec replaces it with the command, so that pid
        // belongs to the command.
        return new ProcessBuilder("sh", "-c", "echo $$; exec " + command).start();
    }

    static int pid(Process p) throws Exception {
        return Integer.parseInt(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
    }

    // The PDIFF layout: magic, little-endian packet size and file size, then index and data per packet.
    static byte[] pdiff(int packetsize, int filesize, int[] indexes, String data) {
        // 13 bytes of header (5 magic, two 4-byte ints), then 4 + packetsize per packet; pdiff(4,
        // 8, {1}, "WXYZ") is 21 bytes.
        ByteBuffer b = ByteBuffer.allocate(13 + indexes.length * (4 + packetsize)).order(ByteOrder.LITTLE_ENDIAN);
        b.put("PDIFF".getBytes()).putInt(packetsize).putInt(filesize);
        for (int i = 0; i < indexes.length; i++) {
            b.putInt(indexes[i]).put(data.substring(i * packetsize, (i + 1) * packetsize).getBytes());
        }
        return b.array();
    }

    // Whether this JVM holds the file open, read from Linux's /proc/self/fd.
    static boolean isOpen(File file) throws Exception {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Links that cannot be read are skipped rather than failing the check.
                if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) {
                    return true;
                }
            } catch (Exception ex) {
            }
        }
        return false;
    }

    static void write(String path, byte[] data) throws Exception {
        File f = new File(path);
        // The absolute form is used because a bare name like a.txt has no parent of its own.
        f.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }
}
