/*
 * Holds the fixed text and addresses that describe the plugin: a version string, the two Hangar
 * project coordinates with the page and API addresses built from them, and three text documents
 * (readme, changelog, licence). Every field is a static compile-time constant, so there is no
 * mutable state, no initialisation order to respect and nothing to call beyond reading fields. The
 * three address constants are built by joining the two coordinate strings, so editing the author
 * or slug updates all of them together. Only the versions API address is public; every other field
 * is package-private and visible only inside the web package.
 */
package com.welririo.fastworldgen.web;

/**
 * Static "about FastWorldGen" info for the web dashboard, kept as plain constants.
 */
public final class DashboardAbout {
  /**
   * Private and empty so the class cannot be instantiated; together with the final modifier it
   * leaves the static fields as the only way to use the class.
   */
  private DashboardAbout() {}

  /**
   * A plain literal with no link to the README or CHANGELOG text below. Those blocks spell the
   * version out by hand, in the jar file name and a release heading, so a version bump must edit
   * them separately. Because this is a compile-time constant, javac copies its value into any
   * class that reads it, so those classes must be recompiled after a change.
   */
  static final String VERSION = "1.2.0";

  /**
   * First path segment of every Hangar address below. Together with the slug it identifies the
   * project, and neither value may contain a slash, or the derived paths would gain extra
   * segments.
   */
  static final String HANGAR_AUTHOR = "plugindev";
  /**
   * Second path segment. Changing it alters the project page and both API addresses at once.
   */
  static final String HANGAR_SLUG = "FastWorldGen";
  /**
   * Human-facing project page, built from the base host, then the author, then the slug, joined
   * with single slashes. A concatenation of constants is itself a compile-time constant, so the
   * whole address is folded into one string at compile time.
   */
  static final String HANGAR_URL = "https://hangar.papermc.io/" + HANGAR_AUTHOR + "/" + HANGAR_SLUG;
  /**
   * API address of the same project. It differs from the page address only by the api/v1/projects
   * prefix placed before the author and slug, and it is the stem that the versions address
   * extends.
   */
  static final String HANGAR_API_PROJECT_URL =
      "https://hangar.papermc.io/api/v1/projects/" + HANGAR_AUTHOR + "/" + HANGAR_SLUG;
  /**
   * The project API address plus a trailing versions segment, with no query string. It is the only
   * public field here, so code outside this package can read it. As a constant, it is also inlined
   * into those callers at compile time, so they need recompiling if the coordinates change.
   */
  public static final String HANGAR_API_VERSIONS_URL = HANGAR_API_PROJECT_URL + "/versions";

  /**
   * Markdown readme stored as a Java text block. The closing delimiter sits at column 0, so no
   * indentation is stripped and the value ends with a newline. Under text-block rules, trailing
   * spaces on each line are removed, so Markdown hard breaks written as two spaces will not
   * survive. A literal triple quote inside would end the block early, and any backslash is read as
   * an escape sequence.
   */
  static final String README = """
# FastWorldGen

A planning-first, region-batched world pre-generation plugin for **Paper 1.21.11**.

FastWorldGen follows a strict pipeline — `PLAN → OPTIMIZE → BATCH → GENERATE → VERIFY` — so
you always see exactly how many chunks will be generated, and how many already exist, before
any generation begins. Nothing is generated during planning; existing chunks are never touched
unless you explicitly pass `--fresh`.

## Features

- **Plan before you generate.** `/fwg plan` shows total chunks, existing chunks, chunks to
  generate, and region count before anything happens.
- **Region-aware batching.** Work is grouped by Minecraft's 32×32 chunk regions and ordered
  with a locality-aware sweep, keeping disk I/O local instead of jumping around the world.
- **Live, detailed logging.** Per-region and per-batch completion messages as generation runs,
  plus a full summary on completion (chunks generated, chunks failed, elapsed time, average
  chunks/sec). Optional sampled per-chunk logging for close inspection.
- **Adaptive throughput.** Automatically grows or shrinks how much work is submitted per tick
  based on observed server tick time (MSPT), so it backs off under load instead of hammering
  the main thread.
- **Pause / resume / cancel**, all graceful — in-flight work is allowed to finish safely rather
  than being interrupted mid-chunk.
- **Crash/restart safe.** Active-job parameters are persisted to disk; `/fwg continue` (or
  automatic resume on startup) re-plans from the world's actual state rather than trusting a
  possibly-stale completion count.
- **Bounded memory.** Regions are streamed as compact bitmasks rather than per-chunk objects,
  and generated chunks are unloaded once a configurable number stay loaded at once.
- **Update checks.** Checks Hangar on startup and pings ops (colored, console + on join) when a
  newer version is available.
- **Self-healing configuration.** `config.yml` is checked against the plugin's bundled schema
  on every enable and `/fwg reload`: missing keys are restored, wrong-typed values are reset
  to their default, and unknown key/value pairs are removed, with a backup written first.

## Requirements

- Java 21 (JDK)
- Apache Maven 3.9+
- A Paper 1.21.11 server

## Building

From the project root (the directory containing `pom.xml`):

```bash
mvn clean package
```

The compiled plugin jar will be produced at:

```
target/fastworldgen-1.2.0.jar
```

Copy that jar into your Paper server's `plugins/` directory and restart or `/reload` the server
(a full restart is recommended for plugin installation).

## Commands

| Command | Description |
|---|---|
| `/fwg plan world <world> radius <blocks> [center <x> <z>] [--fresh]` | Compute and display a generation plan without starting generation. |
| `/fwg plan world <world> bounds <minX> <minZ> <maxX> <maxZ> [--fresh]` | Same as above, using explicit min/max block bounds. |
| `/fwg start ...` | Same arguments as `plan`; computes the plan and immediately begins generation. |
| `/fwg pause [world]` | Pauses the active job for the given world (or your current world). |
| `/fwg resume [world]` | Resumes a paused job. |
| `/fwg continue [world]` | Re-plans and continues the saved job after a restart (uses `fastworldgen.resume`). |
| `/fwg status [world]` | Shows live progress: chunks, speed, ETA, regions, batch, MSPT. |
| `/fwg cancel [world]` | Gracefully cancels the active job for the given world. |
| `/fwg reload` | Reloads `config.yml`. |

By default, **existing chunks are never regenerated**. Pass `--fresh` to force regeneration of
the requested area; this is never the default behavior.

### Examples

```
/fwg plan world world radius 5000
/fwg start world world radius 5000 center 0 0
/fwg start world world bounds -5000 -5000 5000 5000 --fresh
/fwg status world
/fwg pause world
/fwg resume world
/fwg cancel world
```

## Permissions

| Permission | Default |
|---|---|
| `fastworldgen.admin` | op (grants all) |
| `fastworldgen.plan` | op |
| `fastworldgen.start` | op |
| `fastworldgen.pause` | op |
| `fastworldgen.resume` | op |
| `fastworldgen.status` | op |
| `fastworldgen.cancel` | op |
| `fastworldgen.reload` | op |

## Configuration

See `src/main/resources/config.yml` for batch sizing, adaptive-throughput watermarks,
progress reporting intervals, persistence, and safety limits (maximum area size, maximum
chunks per plan, maximum in-flight chunk tasks, duplicate-job prevention).

### Self-healing configuration

On every plugin enable and every `/fwg reload`, FastWorldGen compares the `config.yml` on
disk against the plugin's bundled defaults/schema:

- A **missing key** is restored using the bundled default value.
- A key whose value has the **wrong type** (e.g. text where a number is expected) is reset to
  the bundled default, since a type mismatch would otherwise misbehave wherever that value is
  used.
- A key that **isn't part of the schema at all** — a typo, a leftover from an older version, a
  manual addition that FastWorldGen doesn't read — is removed.

If a repair actually changes anything, a timestamped `config.yml.bak-<epoch-ms>` backup of the
pre-repair file is written next to `config.yml` first, and a summary of what was restored,
reset, or removed is logged to console.

## Persistence and restarts

FastWorldGen records the parameters of an active job (world, area, `--fresh` flag) to disk.
On restart, it does **not** trust any previously recorded per-chunk completion state — it
always re-inspects the world via the PLAN phase to determine what remains, then resumes
generation safely from there.

## Update checking

On enable, FastWorldGen asynchronously checks Hangar (`hangar.papermc.io/plugindev/FastWorldGen`)
for a newer release. The result is logged to console in color (green = up to date / update found,
yellow = version numbers). If an update is available, any operator (or holder of
`fastworldgen.admin`) is sent a colored chat notice shortly after joining. This never blocks
startup and failures are silent beyond a single console warning.

## Safety notes

- Chunk generation is submitted via Paper's `World#getChunkAtAsync`, with completions handled
  on the main server thread, consistent with Paper's supported threading model.
- Backpressure limits (`max-inflight-chunk-tasks`) bound memory usage during large jobs.
- Area size and total chunk counts are validated against configurable safety limits before any
  planning work begins, to prevent integer overflow and unbounded memory usage on huge requests.
- Only one job may be active per world at a time by default.

## Project layout

```
FastWorldGen/
├── pom.xml
├── data/structures/
│   └── README.md
├── src/main/java/com/plugindev/fastworldgen/
│   ├── FastWorldGenPlugin.java
│   ├── FastWorldGenConfig.java
│   ├── command/FastWorldGenCommand.java
│   ├── config/
│   │   └── ConfigHealer.java
│   ├── generation/
│   │   ├── GenerationManager.java
│   │   ├── GenerationPlanner.java
│   │   ├── GenerationPlan.java
│   │   ├── GenerationQueue.java
│   │   └── GenerationWorker.java
│   ├── model/
│   │   ├── ChunkCoordinate.java
│   │   ├── RegionCoordinate.java
│   │   ├── GenerationArea.java
│   │   └── JobState.java
│   ├── persistence/PersistenceManager.java
│   └── util/
│       ├── ProgressTracker.java
│       ├── PerformanceMonitor.java
│       ├── VersionChecker.java
│       └── UpdateNoticeListener.java
├── src/main/resources/
│   ├── plugin.yml
│   └── config.yml
└── README.md
```
""";

  /**
   * Changelog text in newest-first order: the unreleased section comes first, then the release
   * headings in descending order. New entries belong at the top under the unreleased heading to
   * keep that order. The same text-block rules apply here: no indentation is stripped, the
   * trailing newline is kept and trailing spaces on each line are dropped.
   */
  static final String CHANGELOG = """
# Changelog

## Unreleased

- **Fixed:** `/fwg wand` and `/fwg continue` (and in principle any subcommand) could silently
  fall through to the usage/help message for a non-op player in-game, even when that player
  held the specific permission node the subcommand checks for in code (e.g.
  `fastworldgen.wand`). Cause: `plugin.yml` set a blanket top-level `permission:
  fastworldgen.status` on the `/fwg` command itself. Bukkit enforces that gate *before*
  `onCommand` runs at all, so a player without `fastworldgen.status` specifically was rejected
  by Bukkit itself — independent of whichever subcommand permission they actually had. Console
  was unaffected because `ConsoleCommandSender` bypasses permission checks entirely, which is
  why the bug only showed up in-game. Removed the top-level permission; every subcommand
  already enforces its own specific permission node in code.

## FastWorldGen 1.2.0

- Added self-healing configuration: on every plugin enable and every `/fwg reload`,
  `config.yml` is compared against the plugin's bundled defaults/schema. Missing keys are
  restored, keys with the wrong value type are reset to their default, and keys that aren't
  part of the schema at all are removed. A timestamped `config.yml.bak-<epoch-ms>` backup is
  written next to `config.yml` whenever a repair actually changes something, and a summary of
  what was repaired is logged to console.

- **Removed:** Custom Generation scripting entirely. This drops the `/fwg script` subcommand
  (`run`/`list`/`cancel`/`status`), the `fastworldgen.script` permission, the embedded Mozilla
  Rhino dependency, the `scripting` config section, the `scripts/` folder, and
  `docs/SCRIPTING.md`. Everything else (planning, start/pause/resume/cancel, the wand, the
  web dashboard) is unaffected.

- Added update checking: on enable, FastWorldGen asynchronously queries Hangar
  (`hangar.papermc.io/plugindev/FastWorldGen`) for the latest release and compares it
  against the running version. Result is logged to console in color; if an update is
  available, operators (and `fastworldgen.admin` holders) get a colored chat notice shortly
  after joining.
- Added the wand: `/fwg wand give` hands out a named Blaze Rod; left-click sets position 1,
  right-click sets position 2 (WorldEdit-style, clicks are cancelled so nothing breaks or
  places). `/fwg wand save <name>` fills a vanilla `Structure` from the selection and writes
  it to `data/structures/<name>.nbt`. Also adds `/fwg wand pos1|pos2|info|clear`.
  - New `fastworldgen.wand` permission (defaults to `op`, included in `fastworldgen.admin`).
  - Selections capped at 2,000,000 blocks and must stay within a single world.

**Requirements:** Paper 1.21.11, Java 21+.

## FastWorldGen 1.1.0

- Added `/fwg continue [world]` to explicitly re-plan and continue a saved job after a
  restart, instead of that only happening automatically when another command triggered it.
- Memory: regions are now streamed as compact bitmasks instead of per-chunk objects during
  planning, and generated chunks are unloaded once a configurable number stay loaded at once
  (`safety.max-loaded-chunks`), bounding memory growth on large-radius jobs.
- Default config and built-in fallbacks retuned for a 4 GB heap / 2 CPU cores: lower
  `chunks-per-tick-batch`, `max-chunks-per-tick-batch`, `max-inflight-chunk-tasks`,
  `max-loaded-chunks`, and `regions-per-batch`, with adjusted MSPT watermarks.
**Requirements:** Paper 1.21.11, Java 21+.

## FastWorldGen 1.0.0

Initial release.

- Plan-first pipeline: `/fwg plan` shows total chunks, existing chunks, chunks to generate,
  and region count before any generation happens.
- `/fwg start` begins generation immediately after planning; works with just a world name
  (uses a configurable default radius) or explicit `radius`/`bounds` + optional `center`.
- Existing chunks are skipped by default; pass `--fresh` to force regeneration.
- Work is grouped into 32×32 chunk regions and batches, ordered for spatial locality.
- Adaptive throughput throttles generation based on live server tick time (MSPT).
- `/fwg status` shows live progress, speed, ETA, region/batch counts, and MSPT.
- Detailed logging: per-region and per-batch completion lines as generation runs, plus a
  full summary (chunks generated/failed, elapsed time, average speed) when a job finishes.
- `/fwg pause` / `/fwg resume` / `/fwg cancel`, all graceful — in-flight chunk operations are
  allowed to finish rather than being interrupted.
- Job state survives server restarts; the world is re-inspected on startup rather than
  trusting stored progress.
- Full permission set, all defaulting to `op`.

**Requirements:** Paper 1.21.11, Java 21+.
""";

  static final String LICENSE = """
FastWorldGen — All Rights Reserved

Copyright (c) plugindev. All rights reserved.

This software and its associated source code, assets, and documentation
("the Software") are the exclusive property of the copyright holder.

No permission is granted to copy, modify, merge, publish, distribute,
sublicense, decompile, reverse-engineer, or create derivative works of the
Software, in whole or in part, without the prior written consent of the
copyright holder.

Use of compiled releases distributed by the copyright holder (e.g. via
Hangar) is permitted strictly for running the plugin on a Minecraft server,
subject to the platform's terms of service. No other rights are granted,
express or implied.

THE SOFTWARE IS PROVIDED "AS IS", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR
IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY,
FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE
AUTHOR OR COPYRIGHT HOLDER BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER
LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING
FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER
DEALINGS IN THE SOFTWARE.

SPDX-Identifier: LicenseRef-ARR (All Rights Reserved)
""";

}
