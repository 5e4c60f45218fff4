/*
 * Keeps per-frame counters that effect drawing code adds to, folds them into smoothed averages at
 * the end of each rendered frame, and shows those on the debug screen. When MM_FXBENCH holds a
 * positive number of seconds, a tick-driven state machine saves some video options, opens the
 * world named by MM_FXBENCH_WORLD, waits for it to settle, totals the same counters over the
 * window, logs averages and per-layer quads, restores the options and stops the client.
 */
package io.sylalio.mods.mm.client.fx;

import io.sylalio.mods.mm.Ref;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** Self-measured cost of everything the effects layer draws, shown on the debug screen; with
 *  {@code MM_FXBENCH=seconds} set, opens a world from the title screen, measures, logs a report
 *  and quits. */
@EventBusSubscriber(modid = "mm", value = Dist.CLIENT)
public final class FxStats {
    /**
     * Frame counters, summed by other effect code during a frame and zeroed in onFrame after being
     * read; onFrame reports quads as vertices divided by four.
     */
    static long nanos;
    static int vertices;
    static int particles;

    /** Particle count of the last finished frame. */
    static int lastParticles;
    static int machines;

    /**
     * Exponential moving averages with weight 0.05, so each frame closes 5% of the gap to the
     * newest value.
     */
    private static double avgMs;
    private static double avgQuads;
    private static double avgParticles;
    private static double avgMachines;

    // --- the seconds=N benchmark: opens a world, measures a window, reports, quits

    private static final int BENCH_SECONDS = parse(System.getenv("MM_FXBENCH"));
    private static final String BENCH_WORLD = System.getenv("MM_FXBENCH_WORLD") == null ? "New World"
            : System.getenv("MM_FXBENCH_WORLD");

    /** 0 = waiting on the title screen, 1 = world loading, 2 = measuring, 3 = quit requested. */
    private static int phase;

    /**
     * Totals over the measured window, cleared when phase 2 begins.
     */
    private static long phaseStart;
    private static long lastFrame;
    private static long benchFrames;
    private static double benchFrameNanos;
    private static double benchFxNanos;
    private static double benchQuads;
    private static double benchParticles;
    private static double benchMachines;

    /** Options saved before the benchmark and restored after it. */
    private static int savedLimit;
    private static boolean savedVsync;
    private static boolean savedPause;
    private static boolean savedHideGui;

    private FxStats() {
    }

    /**
     * A missing or non-numeric value gives 0; zero or a negative value turns the benchmark off.
     */
    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Vertices drawn per state class during the benchmark window only. */
    private static final Map<Class<?>, long[]> LAYERS = new IdentityHashMap<>();

    /**
     * Counts only while measuring and only non-empty draws; keyed by the state's class, so every
     * instance of one layer type adds to the same total.
     */
    static void layer(Object state, int vertices) {
        if (phase == 2 && vertices > 0) {
            LAYERS.computeIfAbsent(state.getClass(), k -> new long[1])[0] += vertices;
        }
    }

    static void machine() {
        machines++;
    }

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Post event) {
        double ms = nanos / 1e6;
        // Example: a steady 2 ms after a run of 0 ms reaches 0.1 ms after one frame and about 1 ms
        // after 14 frames.
        avgMs += (ms - avgMs) * 0.05;
        avgQuads += (vertices / 4.0 - avgQuads) * 0.05;
        avgParticles += (particles - avgParticles) * 0.05;
        avgMachines += (machines - avgMachines) * 0.05;

        long now = System.nanoTime();

        if (phase == 2) {
            benchFrames++;
            // The very first frame has no previous timestamp and adds no time; every later frame
            // adds the interval since the one before.
            benchFrameNanos += lastFrame == 0 ? 0 : now - lastFrame;
            benchFxNanos += nanos;
            benchQuads += vertices / 4.0;
            benchParticles += particles;
            benchMachines += machines;
        }

        lastFrame = now;
        lastParticles = particles;

        // once per frame: refresh the effect settings
        FxSettings.refresh();

        // Zeroing comes last so the averages, totals and lastParticles above all saw the finished
        // frame's values.
        nanos = 0;
        vertices = 0;
        particles = 0;
        machines = 0;
    }

    @SubscribeEvent
    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        // Hides the line once the machine average has decayed below 0.05, as when none are counted
        // for a while.
        if (avgMachines < 0.05) {
            return;
        }

        event.getLeft().add(String.format("MM effects: %.2f ms, %d quads, %d particles, %d machines",
                avgMs, java.lang.Math.round(avgQuads), java.lang.Math.round(avgParticles), java.lang.Math.round(avgMachines)));
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (BENCH_SECONDS <= 0) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();

        switch (phase) {
            case 0:
                // wait for the title screen, then open the benchmark world
                if (mc.screen instanceof TitleScreen) {
                    Options options = mc.options;
                    // Saved first so case 2 can restore them; pausing on lost focus is turned off
                    // so the run goes on while the window is in the background.
                    savedLimit = options.framerateLimit().get();
                    savedVsync = options.enableVsync().get();
                    savedPause = options.pauseOnLostFocus;
                    savedHideGui = options.hideGui;
                    options.framerateLimit().set(260);
                    options.enableVsync().set(false);
                    options.pauseOnLostFocus = false;

                    phase = 1;
                    phaseStart = now;
                    mc.createWorldOpenFlows().openWorld(BENCH_WORLD, () -> {
                    });
                }
                break;

            case 1:
                // Until both level and player exist, phaseStart keeps moving, so the 15-second
                // settle delay counts from when the world is actually in.
                if (mc.level != null && mc.player != null) {
                    if (mc.screen != null) {
                        mc.setScreen(null);
                    }

                    // keep the GUI hidden for the whole measured window
                    mc.options.hideGui = true;

                    if (now - phaseStart > 15_000_000_000L) {
                        phase = 2;
                        phaseStart = now;
                        benchFrames = 0;
                        benchFrameNanos = 0;
                        benchFxNanos = 0;
                        benchQuads = 0;
                        benchParticles = 0;
                        benchMachines = 0;
                    }
                } else {
                    phaseStart = now;
                }
                break;

            case 2:
                // Ends only after at least one measured frame. With MM_FXBENCH=30, measuring
                // starts 15 s after the world is in and the report comes about 30 s later; fps
                // divides frames by summed frame intervals.
                if (now - phaseStart > BENCH_SECONDS * 1_000_000_000L && benchFrames > 0) {
                    double seconds = benchFrameNanos / 1e9;

                    Ref.LOG.info("MM FX BENCH: fps={} fx_ms={} quads={} particles={} machines={} frames={}",
                            String.format("%.1f", benchFrames / java.lang.Math.max(1e-9, seconds)),
                            String.format("%.3f", benchFxNanos / benchFrames / 1e6),
                            java.lang.Math.round(benchQuads / benchFrames),
                            java.lang.Math.round(benchParticles / benchFrames),
                            String.format("%.1f", benchMachines / benchFrames),
                            benchFrames);

                    for (Map.Entry<Class<?>, long[]> entry : LAYERS.entrySet()) {
                        Class<?> type = entry.getKey();
                        // Nested state classes are named with their enclosing class, as
                        // Outer.Inner.
                        String name = type.getEnclosingClass() == null ? type.getSimpleName()
                                : type.getEnclosingClass().getSimpleName() + "." + type.getSimpleName();
                        Ref.LOG.info("MM FX BENCH layer {}: {} quads/frame",
                                name, java.lang.Math.round(entry.getValue()[0] / 4.0 / benchFrames));
                    }

                    Options options = mc.options;
                    options.framerateLimit().set(savedLimit);
                    options.enableVsync().set(savedVsync);
                    options.pauseOnLostFocus = savedPause;
                    options.hideGui = savedHideGui;

                    // Phase 3 matches no case, so later ticks do nothing while the client stops.
                    phase = 3;
                    mc.stop();
                }
                break;

            default:
                break;
        }
    }
}
