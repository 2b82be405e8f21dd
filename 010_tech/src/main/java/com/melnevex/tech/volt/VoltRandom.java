package com.melnevex.tech.volt;

/// A seeded random number generator that gives the same sequence on every machine.
///
/// It is splitmix64: one word of state.
public final class VoltRandom {

	private static final long GOLDEN = 0x9E3779B97F4A7C15L;
	private long state;

	public VoltRandom(long seed) { state = seed; }

	/// A generator set by a string: the same text is the same run, on every machine.
	public static VoltRandom of(String key) { return new VoltRandom(seedOf(key)); }

	/// FNV-1a of the text, finalised: empty and near-equal strings spread out.
	public static long seedOf(String key) {
		// The FNV-1a 64-bit offset basis and, below, its prime; each step works on a UTF-16 char,
		// not a byte.
		long h = 0xCBF29CE484222325L;
		for (int i = 0; i < key.length(); i++) {
			h ^= key.charAt(i);
			h *= 0x100000001B3L;
		}
		// Without mixing, an empty key would seed with the bare offset basis, and keys differing
		// in their last char would give close seeds.
		return mix(h);
	}

	/// The whole state: setting it back resumes the sequence from there.
	public long state() { return state; }

	public void setState(long s) { state = s; }

	public long nextLong() {
		// The state moves by a fixed odd step, so it passes through every 64-bit value before
		// repeating.
		state += GOLDEN;
		return mix(state);
	}

	/// Uniform in [0, 1): the top 53 bits of the next long.
	public double nextDouble() {
		// Keeps 53 bits, the precision of a double: the largest result is (2^53 - 1) / 2^53, never
		// 1.
		return (nextLong() >>> 11) * 0x1.0p-53;
	}

	private static long mix(long z) {
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}
}
