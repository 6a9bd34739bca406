package net.sellabex.glimpse.core.localai.platform;

import java.util.List;
import java.util.Locale;

import net.sellabex.glimpse.core.localai.LocalAiSpec;

/**
 * The three gates a machine must pass before the local AI may be set up. A failed
 * gate names one concrete, user-facing reason key plus a detail text.
 */
public final class HardwareGate {

    // Stable reason keys.
    public static final String REASON_OK = "localai.gate.ok";
    public static final String REASON_RAM = "localai.gate.ram";
    public static final String REASON_DISK = "localai.gate.disk";
    public static final String REASON_PLATFORM = "localai.gate.platform";
    /** No usable accelerator. */
    public static final String REASON_NO_ACCELERATOR = "localai.gate.noAccelerator";
    public static final String REASON_ACCELERATOR_MEMORY = "localai.gate.acceleratorMemory";
    public static final String REASON_SPEED = "localai.gate.speed";
    public static final String REASON_UNMEASURED = "localai.gate.unmeasured";

    public enum Stage { RAM_AND_DISK, ACCELERATOR, SPEED }

    public record Verdict(Stage stage, boolean passed, String reasonKey, String detail) {}

    private HardwareGate() {}

    /** Stage 1: RAM, free disk space and an installable runtime for this platform. */
    public static Verdict stage1(long ramBytes, long freeDiskBytes, boolean runtimeAvailable) {
        // Checks run platform first, then RAM, then disk. Only the first failure is reported.
        if (!runtimeAvailable) {
            return new Verdict(Stage.RAM_AND_DISK, false, REASON_PLATFORM,
                    "no runtime is published for this platform");
        }
        if (ramBytes < LocalAiSpec.MIN_RAM_BYTES) {
            return new Verdict(Stage.RAM_AND_DISK, false, REASON_RAM, gib(ramBytes));
        }
        if (freeDiskBytes < LocalAiSpec.MIN_DISK_INSTALL_BYTES) {
            return new Verdict(Stage.RAM_AND_DISK, false, REASON_DISK, gib(freeDiskBytes));
        }
        return new Verdict(Stage.RAM_AND_DISK, true, REASON_OK, "");
    }

    /**
     * Stage 2: a GPU device listed by the engine with at least 6 GiB of memory. On
     * {@code macos-arm64} only Metal devices count.
     */
    public static Verdict stage2(String platformKey, List<DeviceProbe.Device> devices) {
        List<DeviceProbe.Device> gpus = DeviceProbe.gpus(devices);
        if (gpus.isEmpty()) {
            return new Verdict(Stage.ACCELERATOR, false, REASON_NO_ACCELERATOR,
                    "the engine lists no GPU device (CPU-only runs far too slowly)");
        }
        // On macos-arm64 only MTL devices count. A Vulkan device listed on a Mac is dropped, and
        // if nothing remains the stage fails.
        boolean metal = platformKey.equals("macos-arm64");
        List<DeviceProbe.Device> usable = gpus.stream()
                .filter(d -> !metal || d.backend().equals("MTL"))
                .toList();
        if (usable.isEmpty()) {
            return new Verdict(Stage.ACCELERATOR, false, REASON_NO_ACCELERATOR,
                    "the engine lists no Metal device on this Mac");
        }
        // Uses the largest single device; memory is not summed across devices. orElse is never
        // used because usable is non-empty here.
        long best = usable.stream().mapToLong(DeviceProbe.Device::memoryBytes).max().orElse(0);
        // Example: a 4096 MiB device fails with "the best GPU has 4.0 GiB, needs 6.0 GiB".
        if (best < LocalAiSpec.MIN_ACCEL_MEMORY_BYTES) {
            return new Verdict(Stage.ACCELERATOR, false, REASON_ACCELERATOR_MEMORY,
                    "the best GPU has " + gib(best) + " GiB, needs "
                            + gib(LocalAiSpec.MIN_ACCEL_MEMORY_BYTES) + " GiB");
        }
        // The detail names the first usable device in engine order.
        return new Verdict(Stage.ACCELERATOR, true, REASON_OK, usable.get(0).name());
    }

    /** Stage 3: the self-benchmark result. Anything slower than the floor fails it. */
    public static Verdict stage3(Double generationTokensPerSecond, Double promptTokensPerSecond) {
        // A missing rate gets its own reason key, separate from a rate that is too slow.
        if (generationTokensPerSecond == null || promptTokensPerSecond == null) {
            return new Verdict(Stage.SPEED, false, REASON_UNMEASURED, "the self-benchmark did not finish");
        }
        // Both floors must hold. Example: 12.0 generation with 90.0 prompt still fails on the
        // prompt rate.
        if (generationTokensPerSecond < LocalAiSpec.MIN_GENERATION_TOKENS_PER_SECOND
                || promptTokensPerSecond < LocalAiSpec.MIN_PROMPT_TOKENS_PER_SECOND) {
            return new Verdict(Stage.SPEED, false, REASON_SPEED, String.format(Locale.ROOT,
                    "measured %.1f tokens/s generation and %.1f tokens/s prompt; needs %.0f and %.0f",
                    generationTokensPerSecond, promptTokensPerSecond,
                    LocalAiSpec.MIN_GENERATION_TOKENS_PER_SECOND,
                    LocalAiSpec.MIN_PROMPT_TOKENS_PER_SECOND));
        }
        return new Verdict(Stage.SPEED, true, REASON_OK, String.format(Locale.ROOT,
                "%.1f tokens/s generation, %.1f tokens/s prompt",
                generationTokensPerSecond, promptTokensPerSecond));
    }

    /**
     * Binary GiB with a dot decimal separator in every locale, e.g. 12884901888 gives "12.0".
     */
    private static String gib(long bytes) {
        return String.format(Locale.ROOT, "%.1f", bytes / (double) (1L << 30));
    }
}
