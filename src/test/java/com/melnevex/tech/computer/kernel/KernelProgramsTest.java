/*
 * Runs a Kernel on Bare, a machine with flash only, booting it by ticking until it reports
 * RUNNING. Each test then writes Volt programs into its vfs and launches them. Tests tick until an
 * output file appears and compare its contents, so results come from the programs' own fs.write
 * calls. Other tests cover error logging, saving and restoring a running kernel image, power-off,
 * whether shipped ROM and research programs compile, and whether a window's frame stays under its
 * byte cap.
 */
package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.research.Research;
import com.melnevex.tech.research.ResearchBundles;
import com.melnevex.tech.volt.Volt;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** A kernel on a bare machine: boot, programs through the syscalls, waits, failures, images. */
class KernelProgramsTest {

    /** A machine with only its flash: no bays, no bus, always supplied. */
    static final class Bare implements Machine {
        DiskFilesystem flash = new DiskFilesystem(65536);
        public DiskFilesystem internal() { return flash; }
        public void setInternal(DiskFilesystem disk) { flash = disk; }
        public int bays() { return 0; }
        public DiskFilesystem media(int bay) { return null; }
        public void setMedia(int bay, DiskFilesystem disk) {}
        public String mediaKind(int bay) { return ""; }
        /**
         * A day time of 6000 is what the script in the first test reads back from sys.clock() as
         * 12:00.
         */
        public long dayTime() { return 6000; }
        public double watts() { return 0; }
        public long storedMillijoules() { return 0; }
        public long capacityMillijoules() { return 0; }
        /**
         * Always reports supply, whatever energy is stored.
         */
        public boolean supplied() { return true; }
        public void switchOff() {}
    }

    /**
     * Powers the kernel and ticks at most 40 times until it runs; if it never does, the assertion
     * prints the kernel log.
     */
    private static Kernel booted(Machine m) {
        Kernel k = new Kernel(m);
        k.setPowered(true);
        for (int i = 0; i < 40 && k.state() != Kernel.State.RUNNING; i++) k.tick();
        assertEquals(Kernel.State.RUNNING, k.state(), String.join("; ", k.log()));
        return k;
    }

    private static void tickUntil(Kernel k, String file) {
        // Ticks at most 200 times until the file exists and never fails by itself, so a timeout
        // shows up in the next assertion as a missing or wrong file.
        for (int i = 0; i < 200 && !k.vfs().exists(file); i++) k.tick();
    }

    @Test
    void programRunsThroughTheSyscalls() {
        Kernel k = booted(new Bare());
        // Creates /lib only if boot left none, so mkdir is never called on an existing directory.
        if (!k.vfs().exists("/lib")) k.vfs().mkdir("/lib");
        // import("twice") in /t.volt loads this file from /lib, and the function it returns
        // doubles 21 to 42.
        k.vfs().write("/lib/twice.volt", "return fn(x) { return x * 2 }");
        k.vfs().write("/child.volt", "fs.write(\"/child.txt\", \"hi \" + proc.args()[0])\nexit(3)");
        k.vfs().write("/t.volt", """
                let twice = import("twice")
                sleep(0.1)
                let code = proc.run("/child.volt", ["there"])
                let id = timer.start(0.05)
                let e = event.wait()
                while e.type != "timer" { e = event.wait() }
                fs.write("/t.txt", str(twice(21)) + " " + str(code) + " " + e.type + " " + sys.clock().text
                    + " " + fs.read("/child.txt"))
                """);
        k.launch("/t.volt", List.of());
        tickUntil(k, "/t.txt");
        // The expected line traces the script: twice(21) is 42, the child's exit code is 3, the
        // event type is timer, the clock reads 12:00, and the child wrote "hi " plus its first
        // argument, "there".
        assertEquals("42 3 timer 12:00 hi there", k.vfs().read("/t.txt"), String.join("; ", k.log()));
        // By this point both the script and its child have ended.
        assertTrue(k.processes().isEmpty());
    }

    @Test
    void failingProgramIsLoggedWithItsLine() {
        Kernel k = booted(new Bare());
        k.vfs().write("/bad.volt", "let a = 1\nlet b = a + nil_value");
        k.launch("/bad.volt", List.of());
        for (int i = 0; i < 5; i++) k.tick();
        assertTrue(k.log().stream().anyMatch(l -> l.contains("bad:") && l.contains("/bad.volt:2")), String.join("; ", k.log()));
        // A missing file throws from launch itself instead of reaching the log.
        assertThrows(com.melnevex.tech.volt.VoltException.class, () -> k.launch("/missing.volt", List.of()));
    }

    @Test
    void runningKernelResumesFromItsImage() {
        Bare m = new Bare();
        Kernel k = booted(m);
        k.vfs().write("/count.volt", "let n = 0\nwhile n < 30 { n += 1; sleep(0.05) }\nfs.write(\"/n.txt\", str(n))");
        k.launch("/count.volt", List.of());
        // After ten ticks the counter is partway through its 30 sleeps when the image is taken.
        for (int i = 0; i < 10; i++) k.tick();
        byte[] image = k.image();
        // Restored onto the same Bare, the kernel must already be running without a new boot.
        Kernel back = Kernel.restore(m, image);
        assertEquals(Kernel.State.RUNNING, back.state());
        tickUntil(back, "/n.txt");
        assertEquals("30", back.vfs().read("/n.txt"));
    }

    @Test
    void powerOffEndsEveryProcess() {
        Kernel k = booted(new Bare());
        k.vfs().write("/spin.volt", "while true { sleep(1) }");
        k.launch("/spin.volt", List.of());
        // One tick is enough for the spinning process to be listed.
        k.tick();
        assertEquals(1, k.processes().size());
        // Switching power off must end the process at once, with no further tick.
        k.setPowered(false);
        assertEquals(Kernel.State.OFF, k.state());
        assertTrue(k.processes().isEmpty());
    }

    @Test
    void shippedProgramsCompileAndChipProgramsFitTheirChips() {
        RomImage.filesystem().filesView().forEach((path, source) -> assertDoesNotThrow(() -> Volt.compile(source, path), path));
        // Size limits, in characters of source, for the three chip research ids; any other id gets
        // Integer.MAX_VALUE, so only these three are checked for size.
        Map<String, Integer> chip = Map.of("digital_logic", 256, "microcontroller_1k", 1024, "microcontroller_4k", 4096);
        for (Research r : Research.all()) {
            ResearchBundles.files(r.id()).forEach((name, source) -> {
                assertDoesNotThrow(() -> Volt.compile(source, name), r.id() + "/" + name);
                assertTrue(source.length() <= chip.getOrDefault(r.id(), Integer.MAX_VALUE), r.id() + "/" + name);
            });
        }
    }

    @Test
    void aFrameOfLargeOpsStaysWithinTheByteCap() {
        Kernel k = booted(new Bare());
        k.vfs().write("/big.volt", """
                let w = win.open("big", 240, 150)
                let data = "ff0000".repeat(9216)
                let i = 0
                while i < 10 { draw.pixels(w, 0, 0, 96, 96, data); i += 1 }
                draw.rect(w, 0, 0, 4, 4, 0)
                draw.present(w)
                fs.write("/big.txt", "drawn")
                while true { sleep(1) }
                """);
        // The script draws ten 96 by 96 pixel blocks of 9216 six-digit colours each, then one
        // small rect, presents, and writes /big.txt.
        k.launch("/big.volt", List.of());
        tickUntil(k, "/big.txt");
        Window w = k.display().windows().stream().filter(x -> "big".equals(x.title())).findFirst().orElseThrow();
        // The sum of Window::bytes over the presented ops must stay within MAX_FRAME_BYTES.
        assertTrue(w.front().stream().mapToInt(Window::bytes).sum() <= Window.MAX_FRAME_BYTES, "the frame is past its byte cap");
        // The last presented op must be the rect: large ops past the cap do not keep a later op
        // that still fits from being drawn.
        assertEquals(Window.DrawOp.RECT, w.front().getLast().kind(), "an op that still fits is drawn");
    }
}
