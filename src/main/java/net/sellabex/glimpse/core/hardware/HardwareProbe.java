package net.sellabex.glimpse.core.hardware;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Side-effecting probe behind {@link HardwareProfile}: reads the live machine for
 * the host OS, CPU, core count, RAM, GPU name and the largest GPU's VRAM. OS commands
 * go through an injected command runner so {@link #read} stays unit-testable, while
 * {@link #profile()} passes the real {@link #run} and caches the result.
 *
 * <p>Windows reads the display-class registry, with {@code nvidia-smi} as a fallback;
 * macOS reads {@code system_profiler}; Linux reads sysfs for VRAM with
 * {@code nvidia-smi} as a fallback, and {@code lspci} for the GPU name.
 */
public final class HardwareProbe {

    /** The Windows display-adapter class registry key. */
    public static final String DISPLAY_CLASS_KEY =
            "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Class\\{4d36e968-e325-11ce-bfc1-08002be10318}";

    private static volatile HardwareProfile cached;

    private HardwareProbe() {}

    /** Probe the machine once (lazily) and cache the result. */
    public static HardwareProfile profile() {
        HardwareProfile p = cached;
        // Double-checked locking. The volatile field makes a profile built under the lock fully
        // visible to threads that skip the lock. read never returns null, so probing happens once.
        if (p == null) {
            synchronized (HardwareProbe.class) {
                p = cached;
                if (p == null) {
                    p = read(HardwareProbe::run);
                    cached = p;
                }
            }
        }
        return p;
    }

    /**
     * Read the machine using the injected {@code runner} for OS commands (raw stdout,
     * or {@code null} on failure). Java accessors supply OS name, cores and total RAM;
     * the runner and system files supply CPU brand, GPU and VRAM.
     */
    public static HardwareProfile read(Function<List<String>, String> runner) {
        String osName = System.getProperty("os.name", "");
        String lower = osName.toLowerCase(Locale.ROOT);
        int cores = Runtime.getRuntime().availableProcessors();
        long ram = 0L;
        // Only the com.sun.management bean exposes total memory. Otherwise ram stays 0, meaning
        // unknown.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean osBean) {
            ram = osBean.getTotalMemorySize();
        }

        String os = osName;
        String cpu = "";
        String gpu = "";
        long vram = 0L;

        if (lower.startsWith("windows")) {
            cpu = firstLine(runner.apply(List.of("reg", "query",
                    "HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "/v", "ProcessorNameString")))
                    .replaceAll(".*REG_SZ\\s+", "");
            HardwareProfile.Adapter a = HardwareProfile.parseRegQuery(
                    runner.apply(List.of("reg", "query", DISPLAY_CLASS_KEY, "/s", "/reg:64")));
            // The nvidia-smi result replaces the whole registry adapter, name included, but only
            // when it parsed.
            if (a == null || a.vramBytes() <= 0L) {
                HardwareProfile.Adapter n = HardwareProfile.parseNvidiaSmi(runner.apply(List.of(
                        "nvidia-smi", "--query-gpu=name,memory.total", "--format=csv,noheader,nounits")));
                if (n != null) a = n;
            }
            if (a != null) { gpu = a.name(); vram = a.vramBytes(); }
        } else if (lower.contains("mac")) {
            // When os.version is empty this leaves "macOS ", and the trim at construction removes
            // the trailing space.
            os = "macOS " + System.getProperty("os.version", "");
            cpu = firstLine(runner.apply(List.of("sysctl", "-n", "machdep.cpu.brand_string")));
            HardwareProfile.Adapter a = HardwareProfile.parseSystemProfiler(
                    runner.apply(List.of("system_profiler", "SPDisplaysDataType", "-json")));
            if (a != null) { gpu = a.name(); vram = a.vramBytes(); }
        } else {
            // Any OS that is neither Windows nor mac is reported as Linux.
            os = "Linux";
            cpu = cpuInfoModel();
            gpu = HardwareProfile.parseLspci(runner.apply(List.of("lspci")));
            // Fall back to nvidia-smi when sysfs reports no VRAM.
            vram = sysVram();
            if (vram <= 0L) {
                HardwareProfile.Adapter n = HardwareProfile.parseNvidiaSmi(runner.apply(List.of(
                        "nvidia-smi", "--query-gpu=name,memory.total", "--format=csv,noheader,nounits")));
                if (n != null) {
                    vram = n.vramBytes();
                    // The lspci name wins; the nvidia-smi name is used only when lspci found none.
                    if (gpu.isEmpty()) gpu = n.name();
                }
            }
        }
        return new HardwareProfile(os.trim(), cpu, cores, ram, gpu, vram);
    }

    /** First meaningful stdout line, skipping a registry-query header. */
    private static String firstLine(String s) {
        if (s == null) return "";
        for (String line : s.replace("\r", "").split("\n")) {
            // Returns the first line holding REG_SZ, otherwise the first non-blank line not
            // starting with HKEY. Registry key headers are skipped.
            if (line.contains("REG_SZ") || !(line.isBlank() || line.startsWith("HKEY"))) return line.trim();
        }
        return "";
    }

    /** CPU model from /proc/cpuinfo (direct file read — no subprocess). */
    private static String cpuInfoModel() {
        try {
            for (String line : java.nio.file.Files.readAllLines(
                    java.nio.file.Path.of("/proc/cpuinfo"), StandardCharsets.UTF_8)) {
                if (line.startsWith("model name")) {
                    // With no colon, indexOf gives -1 and the whole line is returned.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return "";
    }

    /** The largest {@code mem_info_vram_total} across {@code /sys/class/drm/card*}; {@code 0} if none. */
    private static long sysVram() {
        long best = 0L;
        try (var cards = java.nio.file.Files.newDirectoryStream(
                java.nio.file.Path.of("/sys/class/drm"), "card*")) {
            for (var card : cards) {
                java.nio.file.Path f = card.resolve("device/mem_info_vram_total");
                if (java.nio.file.Files.isRegularFile(f)) {
                    // An unparsable file counts as 0, so it never wins over a readable card.
                    best = Math.max(best, HardwareProfile.parseSysVram(
                            java.nio.file.Files.readString(f)).orElse(0L));
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return best;
    }

    /** Run a command with a timeout; {@code null} on failure or timeout. */
    static String run(List<String> command) {
        try {
            // stderr is merged into stdout, so error text can reach the parsers. They skip lines
            // that do not match.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Closing stdin gives EOF to any command that reads input, instead of leaving it
            // waiting until the timeout.
            p.getOutputStream().close();
            StringBuilder out = new StringBuilder();
            // Draining output on a separate thread keeps a full pipe buffer from blocking the
            // child until the timeout.
            Thread reader = Thread.ofVirtual().start(() -> {
                try {
                    out.append(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            });
            if (!p.waitFor(15, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            // Waits at most 2 s more for the reader to finish after the process exits.
            reader.join(2_000L);
            return out.toString();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
