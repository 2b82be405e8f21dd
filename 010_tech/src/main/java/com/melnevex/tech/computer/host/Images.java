package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.volt.VoltImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** How a computer's live image becomes bytes and back, deflated, for the saved
 *  form. */
final class Images {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The most deflated bytes one computer's image may take in the saved form; a
     *  bigger one is not saved and the computer boots cold after a restart. */
    static final int MAX_BYTES = 4 * 1024 * 1024;

    private Images() {
    }

    /** Write a computer into {@code out} under {@code prefix}. */
    static void save(ValueOutput out, String prefix, Kernel kernel, String key) {
        // Seeded and Random are written before the OFF check, so a switched-off computer still
        // keeps its randomness, and restore's cold path reads them back.
        out.putBoolean(prefix + "Seeded", kernel.seeded());
        out.putLong(prefix + "Random", kernel.randomState());
        if (kernel.state() == Kernel.State.OFF) {
            return;
        }
        try {
            byte[] raw = kernel.image();
            byte[] packed = deflate(raw);
            // The limit applies to the deflated size. When it is exceeded, neither Image nor
            // ImageRaw is written, so restore finds no image and boots cold.
            if (packed.length > MAX_BYTES) {
                LOGGER.warn("Computer {}: its image is {} KB, over the {} KB limit; "
                        + "it will boot cold after a restart",
                        key, packed.length >> 10, MAX_BYTES >> 10);
                return;
            }
            out.store(prefix + "Image", Codec.BYTE_BUFFER, ByteBuffer.wrap(packed));
            out.putInt(prefix + "ImageRaw", raw.length);
        } catch (VoltImage.ImageException | IllegalStateException e) {
            LOGGER.warn("Computer {}: could not save its image ({}); it will boot "
                    + "cold after a restart", key, e.getMessage());
        }
    }

    /** The computer the saved form describes: its image restored whole, or, if the
     *  image is gone or no good, a computer cold-booted from scratch. */
    static Kernel restore(ValueInput in, String prefix, Machine machine, String key) {
        // The buffer's bytes are copied into an array. A missing Image gives null, which goes
        // straight to a cold boot.
        byte[] packed = in.read(prefix + "Image", Codec.BYTE_BUFFER)
                .map(Images::bytes).orElse(null);
        if (packed != null) {
            try {
                return Kernel.restore(machine, inflate(packed));
            } catch (VoltImage.ImageException e) {
                LOGGER.info("Computer {} boots cold: {}", key, e.getMessage());
            } catch (RuntimeException e) {
                LOGGER.warn("Computer {} boots cold: its image could not be read", key, e);
            }
        }
        // Without saved values the computer is unseeded, and restoreRandom is never called.
        return cold(machine, in.getBooleanOr(prefix + "Seeded", false),
                in.getLongOr(prefix + "Random", 0));
    }

    /** A computer cold-booted from scratch, its randomness restored if it had been
     *  seeded. */
    static Kernel cold(Machine machine, boolean seeded, long random) {
        Kernel kernel = new Kernel(machine);
        if (seeded) {
            kernel.restoreRandom(random);
        }
        return kernel;
    }

    /** The bytes this computer's image costs, as {raw, deflated}, or null if it has
     *  none to give. */
    static int @Nullable [] size(Kernel kernel) {
        if (kernel.state() == Kernel.State.OFF) {
            return null;
        }
        try {
            byte[] raw = kernel.image();
            return new int[] {raw.length, deflate(raw).length};
        } catch (VoltImage.ImageException e) {
            return null;
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        // duplicate() leaves the stored buffer's position where it was; the bytes from position to
        // limit are copied.
        buffer.duplicate().get(out);
        return out;
    }

    /** An image, deflated at the fastest level. */
    static byte[] deflate(byte[] raw) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(raw);
            deflater.finish();
            // The first capacity guess is a third of the raw size, and at least 64: 3000 raw bytes
            // start at 1000.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 3));
            byte[] buf = new byte[16384];
            while (!deflater.finished()) {
                // deflate returns how many bytes it put in buf. Because finish() was called, the
                // loop ends once the whole stream is flushed.
                out.write(buf, 0, deflater.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            // end() frees the deflater's native memory on every path, thrown or not.
            deflater.end();
        }
    }

    static byte[] inflate(byte[] packed) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed);
            ByteArrayOutputStream out = new ByteArrayOutputStream(packed.length * 3);
            byte[] buf = new byte[16384];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // No output while input has run out means the stream ended before its end marker.
                // A preset dictionary is never supplied, so that case fails the same way.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new VoltImage.ImageException("the image is cut short");
                }
                out.write(buf, 0, n);
                // Output is capped at 64 MiB so a small packed input cannot grow without bound.
                // The check runs after each write, so up to one buffer (16 KiB) past the cap may
                // be held before the throw.
                if (out.size() > 64 * 1024 * 1024) {
                    throw new VoltImage.ImageException("the image is too big");
                }
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            // Damaged data becomes an ImageException, which restore treats as a cold boot.
            throw new VoltImage.ImageException("the image is damaged: " + e.getMessage());
        } finally {
            inflater.end();
        }
    }
}
