package net.sellabex.glimpse.core.localai.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The three gates: RAM, disk and platform; the GPU the engine lists; the measured rates. */
class HardwareGateTest {
    private static final long GIB = 1L << 30;

    @Test
    void stage1ReportsPlatformThenRamThenDisk() {
        assertEquals(HardwareGate.REASON_PLATFORM, HardwareGate.stage1(0, 0, false).reasonKey());
        assertEquals(HardwareGate.REASON_RAM, HardwareGate.stage1(12 * GIB - 1, 0, true).reasonKey());
        assertEquals("8.0", HardwareGate.stage1(8 * GIB, 0, true).detail());
        assertEquals(HardwareGate.REASON_DISK, HardwareGate.stage1(12 * GIB, 10 * GIB - 1, true).reasonKey());
        assertTrue(HardwareGate.stage1(12 * GIB, 10 * GIB, true).passed());
    }

    @Test
    void stage2NeedsAListedGpuOfSixGibAndMetalOnAppleSilicon() {
        List<DeviceProbe.Device> listed = DeviceProbe.parse("""
                Available devices:
                  CPU: AMD Ryzen (65536 MiB, 60000 MiB free)
                  Vulkan0: Small GPU (4096 MiB, 4000 MiB free)
                  Vulkan1: Big GPU (8192 MiB, 8192 MiB free)
                """);
        assertEquals(3, listed.size());
        assertEquals(new DeviceProbe.Device("Vulkan1", "Vulkan", "Big GPU", 8192 * 1024L * 1024L), listed.get(2));

        HardwareGate.Verdict pass = HardwareGate.stage2("linux-x64", listed);
        assertTrue(pass.passed());
        assertEquals("Small GPU", pass.detail());
        assertEquals(HardwareGate.REASON_NO_ACCELERATOR,
                HardwareGate.stage2("linux-x64", listed.subList(0, 1)).reasonKey());
        HardwareGate.Verdict small = HardwareGate.stage2("linux-x64", listed.subList(0, 2));
        assertEquals(HardwareGate.REASON_ACCELERATOR_MEMORY, small.reasonKey());
        assertEquals("the best GPU has 4.0 GiB, needs 6.0 GiB", small.detail());
        assertEquals(HardwareGate.REASON_NO_ACCELERATOR, HardwareGate.stage2("macos-arm64", listed).reasonKey());
        assertTrue(HardwareGate.stage2("macos-arm64",
                DeviceProbe.parse("MTL0: Apple M2 Max (49152 MiB, 49151 MiB free)")).passed());
    }

    @Test
    void stage3NeedsBothRatesAndTellsUnmeasuredFromSlow() {
        assertEquals(HardwareGate.REASON_UNMEASURED, HardwareGate.stage3(null, 500.0).reasonKey());
        assertEquals(HardwareGate.REASON_UNMEASURED, HardwareGate.stage3(40.0, null).reasonKey());
        HardwareGate.Verdict slowPrompt = HardwareGate.stage3(12.0, 90.0);
        assertEquals(HardwareGate.REASON_SPEED, slowPrompt.reasonKey());
        assertEquals("measured 12.0 tokens/s generation and 90.0 tokens/s prompt; needs 8 and 100",
                slowPrompt.detail());
        assertEquals(HardwareGate.REASON_SPEED, HardwareGate.stage3(7.9, 500.0).reasonKey());
        HardwareGate.Verdict pass = HardwareGate.stage3(8.0, 100.0);
        assertTrue(pass.passed());
        assertEquals("8.0 tokens/s generation, 100.0 tokens/s prompt", pass.detail());
    }
}
