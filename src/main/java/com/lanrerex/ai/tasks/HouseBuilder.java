/*
 * Turns a HouseType into a plan of block placements whose positions are offsets from an anchor,
 * for a caller that places them into a world. buildBlueprint dispatches to one generator per type;
 * each generator appends entries to its own fresh list through the shared shape helpers, and
 * normalizeBlueprint then reduces that list to one state per position. Because normalization keeps
 * the last state written for a position, generators depend on call order: roofs, furniture and air
 * entries written later replace earlier blocks at the same spot. Air entries are dropped at the
 * end, so they only remove blocks from the plan. Normalization also completes missing door upper
 * halves and bed heads.
 */
package com.lanrerex.ai.tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Library of procedural house blueprints. Each call to {@link #buildBlueprint} returns a
 * list of (relativePos, BlockState) pairs.
 * <p>
 * All coordinates are relative to a chosen anchor position.
 */
public class HouseBuilder {

    /**
     * One planned block. relPos is an offset from the anchor, not a world position. A generator's
     * raw list may repeat a position; after normalizeBlueprint each position appears at most once
     * in what buildBlueprint returns.
     */
    public record PlaceEntry(BlockPos relPos, BlockState state) {}

    /**
     * nextInt(length) returns 0 to length-1, so every HouseType constant has the same chance,
     * whatever its place in the enum.
     */
    public static HouseType randomType(Random r) {
        HouseType[] all = HouseType.values();
        return all[r.nextInt(all.length)];
    }

    /**
     * Display text made from the constant name with underscores turned into spaces; case is kept,
     * so DIRT_HUT becomes "DIRT HUT".
     */
    public static String typeName(HouseType t) {
        return t.name().replace('_', ' ');
    }

    /**
     * The switch expression has no default branch, so the compiler requires a case for each
     * HouseType constant; a new constant needs a generator and a case here. The returned list
     * holds no air and no repeated positions. Its order follows the first time each position was
     * written, with door tops and bed heads added during normalization at the end.
     */
    public static List<PlaceEntry> buildBlueprint(HouseType type, Random r) {
        List<PlaceEntry> raw = switch (type) {
            case DIRT_HUT -> dirtHut();
            case MUSHROOM_COTTAGE -> mushroomCottage();
            case BAMBOO_SHACK -> bambooShack();
            case IGLOO_HUT -> iglooHut();
            case LEAF_SHELTER -> leafShelter();
            case GRAVEL_SHED -> gravelShed();
            case WOOD_CABIN -> woodCabin();
            case STONE_COTTAGE -> stoneCottage();
            case DESERT_HUT -> desertHut();
            case SPRUCE_LODGE -> spruceLodge();
            case BRICK_HOUSE -> brickHouse();
            case JUNGLE_TREEHOUSE -> jungleTreehouse();
            case NETHER_OUTPOST -> netherOutpost();
            case END_SHRINE -> endShrine();
            case CLAY_COTTAGE -> clayCottage();
            case ICE_CABIN -> iceCabin();
            case MUSHROOM_HOUSE -> mushroomHouse();
            case WOOL_HUT -> woolHut();
            case MUD_BRICK_HOME -> mudBrickHome();
            case TERRACOTTA_HOME -> terracottaHome();
            case MANGROVE_CABIN -> mangroveCabin();
            case OAK_FARMHOUSE -> oakFarmhouse();
            case DARK_OAK_MANOR -> darkOakManor();
            case BIRCH_VILLA -> birchVilla();
            case ACACIA_BUNGALOW -> acaciaBungalow();
            case CHERRY_HOUSE -> cherryHouse();
            case BLACKSTONE_KEEP -> blackstoneKeep();
            case DEEPSLATE_BUNKER -> deepslateBunker();
            case PRISMARINE_COTTAGE -> prismarineCottage();
            case QUARTZ_PAVILION -> quartzPavilion();
            case COPPER_LODGE -> copperLodge();
            case MOSSY_RUIN -> mossyRuin();
            case WARPED_CABIN -> warpedCabin();
            case CRIMSON_OUTPOST -> crimsonOutpost();
            case TUFF_TOWER -> tuffTower();
            case BASALT_HUT -> basaltHut();
            case BAMBOO_LODGE -> bambooLodge();
            case JUNGLE_VILLA -> jungleVilla();
            case GRANITE_COTTAGE -> graniteCottage();
            case DIORITE_HOUSE -> dioriteHouse();
            case ANDESITE_HOME -> andesiteHome();
            case MOSSY_COBBLE_RUIN -> mossyCobbleRuin();
            case PURPUR_SHRINE -> purpurShrine();
            case AMETHYST_RETREAT -> amethystRetreat();
            case CALCITE_HUT -> calciteHut();
            case PACKED_ICE_LODGE -> packedIceLodge();
            case SCULK_OUTPOST -> sculkOutpost();
            case MAGMA_KEEP -> magmaKeep();
            case SOUL_SAND_SHRINE -> soulSandShrine();
            case HONEYCOMB_HOME -> honeycombHome();
            case STRIPPED_BIRCH -> strippedBirchHome();
            case MEDIEVAL_TOWER -> medievalTower();
            case GOTHIC_CATHEDRAL -> gothicCathedral();
            case LIGHTHOUSE -> lighthouse();
            case WINDMILL -> windmill();
            case BARN -> barn();
            case FORTRESS_WALL -> fortressWall();
            case MARKET_STALL -> marketStall();
            case WIZARD_TOWER -> wizardTower();
            case LIBRARY -> library();
            case BLACKSMITH -> blacksmith();
            case APOTHECARY -> apothecary();
            case BAKERY -> bakery();
            case TAVERN -> tavern();
            case STABLE -> stable();
            case MINE_ENTRANCE -> mineEntrance();
            case CLOCK_TOWER -> clockTower();
            case OBSERVATORY -> observatory();
            case GREENHOUSE -> greenhouse();
            case AQUEDUCT -> aqueduct();
            case ROMAN_FORUM -> romanForum();
            case JAPANESE_PAGODA -> japanesePagoda();
            case CHINESE_TEMPLE -> chineseTemple();
            case VIKING_LONGHOUSE -> vikingLonghouse();
            case AZTEC_PYRAMID_SMALL -> aztecPyramidSmall();
            case NORSE_HALL -> norseHall();
            case CASTLE_KEEP -> castleKeep();
            case PALACE -> palace();
            case COLOSSEUM_MINI -> colosseumMini();
            case CATHEDRAL_GRAND -> cathedralGrand();
            case SKYSCRAPER_MINI -> skyscraperMini();
            case GREEK_TEMPLE -> greekTemple();
            case ROMAN_VILLA -> romanVilla();
            case SAMURAI_CASTLE -> samuraiCastle();
            case AZTEC_PYRAMID -> aztecPyramid();
            case SPHINX_MONUMENT -> sphinxMonument();
            case UNDERGROUND_BUNKER -> undergroundBunker();
            case FLOATING_ISLAND_BASE -> floatingIslandBase();
            case SEA_FORT -> seaFort();
            case VOLCANO_BASE -> volcanoBase();
            case SPACE_STATION -> spaceStation();
            case TREE_OF_LIFE -> treeOfLife();
            case DRAGON_LAIR -> dragonLair();
            case WITCH_TOWER -> witchTower();
            case JUNGLE_TEMPLE -> jungleTemple();
            case OCEAN_MONUMENT_BASE -> oceanMonumentBase();
            case NETHER_CITADEL -> netherCitadel();
            case END_PALACE -> endPalace();
            case CRYSTAL_SPIRE -> crystalSpire();
            case FROZEN_PALACE -> frozenPalace();
            case DESERT_PALACE -> desertPalace();
            case ARABIAN_PALACE -> arabianPalace();
            case CYBER_CITADEL -> cyberCitadel();
            case SKY_SANCTUARY -> skySanctuary();
            case LANREREX_FORTRESS -> lanrerexFortress();
        };
        return normalizeBlueprint(raw);
    }

    /** Validates entries and repairs a few common blueprint issues. */
    private static List<PlaceEntry> normalizeBlueprint(List<PlaceEntry> raw) {
        // Insertion-ordered map from position to state. A put on an existing key replaces the
        // value but keeps the key's original slot, so order is first-write while the state is
        // last-write. Example: a wall block at (2,1,0) followed by a door lower half at (2,1,0)
        // leaves the door in the wall's slot.
        Map<BlockPos, BlockState> byPos = new LinkedHashMap<>(raw.size());
        for (PlaceEntry e : raw) {
            // Null entries, positions or states are skipped instead of throwing, so one bad entry
            // drops one block rather than the whole plan.
            if (e == null || e.relPos() == null || e.state() == null) continue;
            // immutable() turns a mutable position into a fixed one, so a later change to a reused
            // position object can't alter a key already stored.
            byPos.put(e.relPos().immutable(), e.state());
        }
        // The loop below adds new keys (door tops, bed heads). Iterating byPos directly while
        // adding would throw ConcurrentModificationException, so it walks a copy of the entries
        // taken before any repair; keys added during the loop are not visited.
        List<Map.Entry<BlockPos, BlockState>> snapshot = new ArrayList<>(byPos.entrySet());
        for (Map.Entry<BlockPos, BlockState> entry : snapshot) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue();
            // Only a lower half starts the repair; an upper half standing alone is left as it is.
            if (state.getBlock() instanceof DoorBlock && state.hasProperty(DoorBlock.HALF)
                    && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                BlockPos upper = pos.above();
                BlockState upperState = byPos.get(upper);
                // The top is written when nothing is planned above or the planned state is not a
                // door, so a wall, roof or air entry there is replaced. An existing door state
                // above, of either half, is kept.
                if (upperState == null || !(upperState.getBlock() instanceof DoorBlock)) {
                    // setValue changes only HALF, so the upper copy keeps the lower half's facing,
                    // hinge and other properties. Example: mushroomCottage's door at (3,1,1) gets
                    // its top at (3,2,1) here.
                    byPos.put(upper, state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
                }
            } else if (state.getBlock() instanceof BedBlock && state.hasProperty(BedBlock.PART)
                    && state.getValue(BedBlock.PART) == BedPart.FOOT) {
                // A foot without a FACING property is treated as facing north, which puts the head
                // at z - 1.
                Direction facing = state.hasProperty(BedBlock.FACING)
                        ? state.getValue(BedBlock.FACING) : Direction.NORTH;
                // The head sits one block from the foot in its facing; a north-facing foot at
                // (1,1,4) puts its head at (1,1,3).
                BlockPos head = pos.relative(facing);
                BlockState headExisting = byPos.get(head);
                // The head spot counts as blocked only when it holds a state that is neither air
                // nor a bed; an empty, air or bed spot keeps the original facing.
                if (headExisting != null && !headExisting.isAir()
                        && !(headExisting.getBlock() instanceof BedBlock)) {
                    // head spot is blocked: turn the bed towards the first free horizontal neighbour
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        BlockPos altHead = pos.relative(dir);
                        BlockState altState = byPos.get(altHead);
                        // A neighbour is free only if nothing or air is planned there. The first
                        // free one wins, so the order tried is the iteration order of
                        // Direction.Plane.HORIZONTAL. If all four are taken, head keeps pointing
                        // at the blocked spot and the check below adds no head.
                        if (altState == null || altState.isAir()) {
                            head = altHead;
                            state = state.setValue(BedBlock.FACING, dir);
                            // pos is already a key, so this only replaces a value; that is not a
                            // structural change and is allowed while the snapshot is being walked.
                            byPos.put(pos, state);
                            break;
                        }
                    }
                }
                BlockState existingAtHead = byPos.get(head);
                // A head is written only onto an empty or air spot, so an existing bed state
                // there, such as a head already planned, is kept. Writing over an air entry also
                // keeps the head from being removed by the air filter below.
                if (existingAtHead == null || existingAtHead.isAir()) {
                    byPos.put(head, state.setValue(BedBlock.PART, BedPart.HEAD));
                }
            }
        }
        // Air is filtered out here. An air entry therefore only cancels whatever was planned at
        // its position before and never reaches the caller; this is how generators cut openings,
        // e.g. box with an air door leaves a two-block gap in the front wall.
        List<PlaceEntry> out = new ArrayList<>(byPos.size());
        for (var kv : byPos.entrySet()) {
            if (!kv.getValue().isAir()) {
                out.add(new PlaceEntry(kv.getKey(), kv.getValue()));
            }
        }
        return out;
    }

    // --- helpers ---

    static void floor(List<PlaceEntry> list, int x0, int z0, int w, int d, int y, BlockState s) {
        // Fills a w by d rectangle at height y, x from x0 to x0+w-1 and z from z0 to z0+d-1; w or
        // d of zero or less adds nothing. Roofs and overhangs use it with negative x0 and z0, e.g.
        // floor(l, -1, -1, 10, 10, 5, s) covers x and z from -1 to 8.
        for (int i = x0; i < x0 + w; i++)
            for (int j = z0; j < z0 + d; j++)
                list.add(e(i, y, j, s));
    }

    /**
     * Hollow rectangular outline, h layers from y0. The x loop writes both full rows at z0 and
     * z0+d-1, corners included, and the z loop covers only the inner z values, so each corner is
     * written once per layer: for w = d = 5 that is 5*2 + 3*2 = 16 blocks a layer. With d = 1 both
     * rows coincide and the repeats merge during normalization.
     */
    static void wall(List<PlaceEntry> list, int x0, int z0, int w, int d, int y0, int h, BlockState s) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                list.add(e(x, y, z0, s));
                list.add(e(x, y, z0 + d - 1, s));
            }
            for (int z = z0 + 1; z < z0 + d - 1; z++) {
                list.add(e(x0, y, z, s));
                list.add(e(x0 + w - 1, y, z, s));
            }
        }
    }

    /**
     * Solid w by h by d box from (x0,y0,z0). With air it hollows or cuts through an earlier fill,
     * since later entries win and air is dropped at the end.
     */
    static void fill(List<PlaceEntry> list, int x0, int y0, int z0, int w, int h, int d, BlockState s) {
        for (int x = x0; x < x0 + w; x++)
            for (int y = y0; y < y0 + h; y++)
                for (int z = z0; z < z0 + d; z++)
                    list.add(e(x, y, z, s));
    }

    /**
     * Vertical column from y0 to y0+h-1; h of zero or less adds nothing.
     */
    static void col(List<PlaceEntry> list, int x, int z, int y0, int h, BlockState s) {
        for (int y = y0; y < y0 + h; y++) list.add(e(x, y, z, s));
    }

    /**
     * Line along x at fixed y and z. The argument order (y, z, x0, w) differs from e(x, y, z), so
     * callers must pass y first.
     */
    static void row(List<PlaceEntry> list, int y, int z, int x0, int w, BlockState s) {
        for (int x = x0; x < x0 + w; x++) list.add(e(x, y, z, s));
    }

    /**
     * Line along z at fixed y and x, with argument order (y, x, z0, d).
     */
    static void rowZ(List<PlaceEntry> list, int y, int x, int z0, int d, BlockState s) {
        for (int z = z0; z < z0 + d; z++) list.add(e(x, y, z, s));
    }

    /**
     * One-block circle outline: a cell is kept when its distance from the centre, rounded to the
     * nearest integer, equals r. For r = 3, offsets (3,1) at 3.16 and (2,2) at 2.83 round to 3 and
     * are kept, while (3,2) at 3.61 rounds to 4 and (1,2) at 2.24 to 2. r = 0 gives only the
     * centre; a negative r gives nothing because the loops don't run.
     */
    static void ring(List<PlaceEntry> list, int cx, int cz, int r, int y, BlockState s) {
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                int d = (int) Math.round(Math.sqrt(x * x + z * z));
                if (d == r) list.add(e(cx + x, y, cz + z, s));
            }
    }

    /**
     * Filled circle with the exact test x*x + z*z <= r*r, so its edge need not match ring's
     * rounded distance. r = 2 covers 13 cells: the centre, 4 at distance 1, 4 diagonals and 4 at
     * distance 2 on the axes.
     */
    static void disk(List<PlaceEntry> list, int cx, int cz, int r, int y, BlockState s) {
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++)
                if (x * x + z * z <= r * r)
                    list.add(e(cx + x, y, cz + z, s));
    }

    /**
     * Stack of hollow rings: layer i sits at y0+i with radius h-1-i, so h = 4 gives radii 3, 2, 1,
     * 0 at y0 to y0+3, the last being the single centre block. The cap puts one more block above
     * it at y0+h. The inside of each layer is not filled.
     */
    static void pyramid(List<PlaceEntry> list, int cx, int cz, int y0, int h, BlockState s) {
        for (int i = 0; i < h; i++)
            ring(list, cx, cz, h - 1 - i, y0 + i, s);
        list.add(e(cx, y0 + h, cz, s)); // cap
    }

    /**
     * Upper half of a spherical shell: y runs only from 0 to r, and a cell is kept when its
     * distance from (cx, cy, cz) is within half a block of r. The y = 0 layer is a ring at cy and
     * the top is a single block at cy+r. For r = 4, offset (0,1,-4) at 4.12 is in the shell and
     * (0,1,-3) at 3.16 is not.
     */
    static void dome(List<PlaceEntry> list, int cx, int cy, int cz, int r, BlockState s) {
        for (int x = -r; x <= r; x++)
            for (int y = 0; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    double d = Math.sqrt(x * x + y * y + z * z);
                    if (d >= r - 0.5 && d <= r + 0.5)
                        list.add(e(cx + x, cy + y, cz + z, s));
                }
    }

    /**
     * Gable of slab rows: for i from 0 to d/2 it lays a full-width row at height yBase+i on both
     * the z0+i and z0+d-1-i sides, so both slopes climb one block per row towards the middle. For
     * d = 7, i = 3 puts both rows on z = 3 and they merge. For d = 6, i = 2 covers z 2 and 3, and
     * i = 3 covers them again one level higher.
     */
    static void stairRoof(List<PlaceEntry> list, int x0, int z0, int w, int d, int yBase, BlockState slab, BlockState trim) {
        for (int i = 0; i <= d / 2; i++) {
            row(list, yBase + i, z0 + i, x0, w, slab);
            row(list, yBase + i, z0 + d - 1 - i, x0, w, slab);
        }
    }

    /**
     * A door state gets an explicit lower half at y and upper half at y+1, each keeping the given
     * state's other properties. Any other state is written at both heights; with air this cuts a
     * two-high opening in whatever was planned there.
     */
    static void door(List<PlaceEntry> list, int x, int y, int z, BlockState door) {
        if (door.getBlock() instanceof DoorBlock && door.hasProperty(DoorBlock.HALF)) {
            list.add(e(x, y, z, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)));
            list.add(e(x, y + 1, z, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)));
        } else {
            list.add(e(x, y, z, door));
            list.add(e(x, y + 1, z, door));
        }
    }

    /**
     * Every helper creates its entries here, with a new BlockPos per entry, so all positions stay
     * relative to the anchor.
     */
    static PlaceEntry e(int x, int y, int z, BlockState s) {
        return new PlaceEntry(new BlockPos(x, y, z), s);
    }

    // --- enumerations ---

    public enum HouseType {
        /**
         * Each constant needs its own case in buildBlueprint's switch expression, which has no
         * default, so a new constant won't compile until a generator is wired in. typeName derives
         * display text from these names.
         */
        DIRT_HUT, MUSHROOM_COTTAGE, BAMBOO_SHACK, IGLOO_HUT, LEAF_SHELTER, GRAVEL_SHED,
        WOOD_CABIN, STONE_COTTAGE, DESERT_HUT, SPRUCE_LODGE, BRICK_HOUSE, JUNGLE_TREEHOUSE,
        NETHER_OUTPOST, END_SHRINE, CLAY_COTTAGE, ICE_CABIN, MUSHROOM_HOUSE, WOOL_HUT,
        MUD_BRICK_HOME, TERRACOTTA_HOME, MANGROVE_CABIN, OAK_FARMHOUSE, DARK_OAK_MANOR,
        BIRCH_VILLA, ACACIA_BUNGALOW, CHERRY_HOUSE, BLACKSTONE_KEEP, DEEPSLATE_BUNKER,
        PRISMARINE_COTTAGE, QUARTZ_PAVILION, COPPER_LODGE, MOSSY_RUIN, WARPED_CABIN,
        CRIMSON_OUTPOST, TUFF_TOWER, BASALT_HUT, BAMBOO_LODGE, JUNGLE_VILLA,
        GRANITE_COTTAGE, DIORITE_HOUSE, ANDESITE_HOME, MOSSY_COBBLE_RUIN, PURPUR_SHRINE,
        AMETHYST_RETREAT, CALCITE_HUT, PACKED_ICE_LODGE, SCULK_OUTPOST, MAGMA_KEEP,
        SOUL_SAND_SHRINE, HONEYCOMB_HOME, STRIPPED_BIRCH, MEDIEVAL_TOWER, GOTHIC_CATHEDRAL,
        LIGHTHOUSE, WINDMILL, BARN, FORTRESS_WALL, MARKET_STALL, WIZARD_TOWER,
        LIBRARY, BLACKSMITH, APOTHECARY, BAKERY, TAVERN, STABLE, MINE_ENTRANCE,
        CLOCK_TOWER, OBSERVATORY, GREENHOUSE, AQUEDUCT, ROMAN_FORUM, JAPANESE_PAGODA,
        CHINESE_TEMPLE, VIKING_LONGHOUSE, AZTEC_PYRAMID_SMALL, NORSE_HALL, CASTLE_KEEP,
        PALACE, COLOSSEUM_MINI, CATHEDRAL_GRAND, SKYSCRAPER_MINI, GREEK_TEMPLE,
        ROMAN_VILLA, SAMURAI_CASTLE, AZTEC_PYRAMID, SPHINX_MONUMENT,
        UNDERGROUND_BUNKER, FLOATING_ISLAND_BASE, SEA_FORT, VOLCANO_BASE,
        SPACE_STATION, TREE_OF_LIFE, DRAGON_LAIR, WITCH_TOWER, JUNGLE_TEMPLE,
        OCEAN_MONUMENT_BASE, NETHER_CITADEL, END_PALACE, CRYSTAL_SPIRE, FROZEN_PALACE,
        DESERT_PALACE, ARABIAN_PALACE, CYBER_CITADEL, SKY_SANCTUARY, LANREREX_FORTRESS
    }

    // =========================================================================
    //  Blueprint generators — each fills a list of PlaceEntry relative to the
    //  anchor at (0,0,0).
    // =========================================================================

    /** Floor, walls, windows, a door on the z0 face and two torches inside. */
    static void box(List<PlaceEntry> list, int ox, int oy, int oz, int w, int h, int d,
                    BlockState wall, BlockState floorBlock, BlockState windowBlock, BlockState door) {
        // Floor at oy, walls from oy+1 to oy+h; no roof is added, each caller adds its own.
        // Everything written after the walls replaces wall entries at the same position, which is
        // how windows and the door get into the wall.
        floor(list, ox, oz, w, d, oy, floorBlock);
        wall(list, ox, oz, w, d, oy + 1, h, wall);
        // Front windows flank the door column one block above the floor; for w = 7 they go at x 2
        // and 4 around a door at x 3. Widths of 4 or less get no front windows.
        if (w > 4) {
            list.add(e(ox + w / 2 - 1, oy + 2, oz, windowBlock));
            list.add(e(ox + w / 2 + 1, oy + 2, oz, windowBlock));
        }
        // Side windows sit at the middle z of both x faces, e.g. z = 3 for d = 7; depths of 4 or
        // less get none.
        if (d > 4) {
            list.add(e(ox, oy + 2, oz + d / 2, windowBlock));
            list.add(e(ox + w - 1, oy + 2, oz + d / 2, windowBlock));
        }
        // Door in the z0 face at column ox+w/2; for even w that is right of centre, e.g. x 3 for w
        // = 6.
        door(list, ox + w / 2, oy + 1, oz, door);
        // Torches stand on the floor one block in from each side wall, at oz+2 in rooms at least 5
        // deep and oz+1 otherwise. For a 4 by 4 box at the origin they go at (1,1,1) and (2,1,1);
        // narrower or shallower rooms get none.
        int torchZ = d >= 5 ? oz + 2 : oz + 1;
        if (w >= 4 && d >= 4) {
            list.add(e(ox + 1, oy + 1, torchZ, Blocks.TORCH.defaultBlockState()));
            list.add(e(ox + w - 2, oy + 1, torchZ, Blocks.TORCH.defaultBlockState()));
        }
    }

    /**
     * The dirt floor at y 3 is written after box, so it replaces the top wall layer (walls run y 1
     * to 3) as well as covering the room.
     */
    static List<PlaceEntry> dirtHut() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 5, 3, 5, Blocks.DIRT.defaultBlockState(),
                Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        floor(l, 0, 0, 5, 5, 3, Blocks.DIRT.defaultBlockState());
        return l;
    }

    /**
     * Two stem columns carry stacked disks of radius 4, 5 and 6 at y 4 to 6. The dirt floor comes
     * after the stems, so it replaces their bottom blocks at (2,0,2) and (2,0,3).
     */
    static List<PlaceEntry> mushroomCottage() {
        List<PlaceEntry> l = new ArrayList<>();
        col(l, 2, 2, 0, 4, Blocks.MUSHROOM_STEM.defaultBlockState());
        col(l, 2, 3, 0, 4, Blocks.MUSHROOM_STEM.defaultBlockState());
        disk(l, 3, 3, 4, 4, Blocks.RED_MUSHROOM_BLOCK.defaultBlockState());
        disk(l, 3, 3, 5, 5, Blocks.RED_MUSHROOM_BLOCK.defaultBlockState());
        disk(l, 3, 3, 6, 6, Blocks.MUSHROOM_STEM.defaultBlockState());
        floor(l, 1, 1, 4, 4, 0, Blocks.DIRT.defaultBlockState());
        // Added without door(), so its upper half at (3,2,1) comes from normalizeBlueprint when
        // this state's HALF is LOWER.
        l.add(e(3, 1, 1, Blocks.OAK_DOOR.defaultBlockState()));
        return l;
    }

    /**
     * Walls run y 1 to 3 and the slab layer sits one above them at y 4 (h + 1), so it does not
     * replace the top wall layer. Written without box, so there are no windows or torches; the
     * door is at x 2.
     */
    static List<PlaceEntry> bambooShack() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 4, h = 3, d = 4;
        floor(l, 0, 0, w, d, 0, Blocks.BAMBOO_PLANKS.defaultBlockState());
        wall(l, 0, 0, w, d, 1, h, Blocks.BAMBOO_BLOCK.defaultBlockState());
        floor(l, 0, 0, w, d, h + 1, Blocks.BAMBOO_SLAB.defaultBlockState());
        door(l, 2, 1, 0, Blocks.BAMBOO_DOOR.defaultBlockState());
        return l;
    }

    /**
     * Dome of radius 4 centred on (4,0,4) forms the shell from y 0 to 4; the packed-ice floor over
     * x and z 1 to 6 replaces the shell's y 0 cells inside that square.
     */
    static List<PlaceEntry> iglooHut() {
        List<PlaceEntry> l = new ArrayList<>();
        dome(l, 4, 0, 4, 4, Blocks.SNOW_BLOCK.defaultBlockState());
        floor(l, 1, 1, 6, 6, 0, Blocks.PACKED_ICE.defaultBlockState());
        // The door sits inside the shell: offset (0,1,-3) from the dome centre is 3.16 away,
        // outside the shell band of 3.5 to 4.5.
        door(l, 4, 1, 1, Blocks.OAK_DOOR.defaultBlockState());
        // door() with air writes air at (4,1,0) and (4,2,0). Both lie on the shell, at 4.12 and
        // 4.47 from the centre, so these entries cancel those dome blocks and open the way to the
        // door.
        door(l, 4, 1, 0, Blocks.AIR.defaultBlockState());
        l.add(e(3, 1, 3, Blocks.BLUE_ICE.defaultBlockState()));
        return l;
    }

    /**
     * Four log posts at the corners of a 6 by 4 dirt pad, y 1 to 3, under a leaf layer at y 4;
     * there are no walls or door.
     */
    static List<PlaceEntry> leafShelter() {
        List<PlaceEntry> l = new ArrayList<>();
        floor(l, 0, 0, 6, 4, 0, Blocks.DIRT.defaultBlockState());
        col(l, 0, 0, 1, 3, Blocks.OAK_LOG.defaultBlockState());
        col(l, 5, 0, 1, 3, Blocks.OAK_LOG.defaultBlockState());
        col(l, 0, 3, 1, 3, Blocks.OAK_LOG.defaultBlockState());
        col(l, 5, 3, 1, 3, Blocks.OAK_LOG.defaultBlockState());
        floor(l, 0, 0, 6, 4, 4, Blocks.OAK_LEAVES.defaultBlockState());
        return l;
    }

    /**
     * At 4 by 4 the box gets no windows, only the door and torches at (1,1,1) and (2,1,1). The
     * slab layer at y 3 replaces the top wall layer, since walls run y 1 to 3.
     */
    static List<PlaceEntry> gravelShed() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 4, 3, 4, Blocks.GRAVEL.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        floor(l, 0, 0, 4, 4, 3, Blocks.STONE_SLAB.defaultBlockState());
        return l;
    }

    /**
     * The gable starts at y 4, the top wall layer, so its first slab rows at z 0 and z 5 replace
     * the front and back wall blocks at that height; rows then rise to y 7.
     */
    static List<PlaceEntry> woodCabin() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 7, h = 4, d = 6;
        box(l, 0, 0, 0, w, h, d, Blocks.OAK_LOG.defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        stairRoof(l, 0, 0, w, d, h, Blocks.OAK_SLAB.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState());
        l.add(e(1, 1, 1, Blocks.CRAFTING_TABLE.defaultBlockState()));
        l.add(e(w - 2, 1, 1, Blocks.CHEST.defaultBlockState()));
        // Bed foot at (1,1,4); normalizeBlueprint adds the head one block along its facing, e.g.
        // (1,1,3) when it faces north. The torches at (1,1,2) and (5,1,2) are clear of both.
        l.add(e(1, 1, d - 2, Blocks.RED_BED.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> stoneCottage() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 6, h = 4, d = 7;
        box(l, 0, 0, 0, w, h, d, Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // The slab layer at y 4 replaces the top wall layer. The chiseled corners written next
        // replace the four corner slabs, so each corner is chiseled brick from y 1 to 4.
        floor(l, 0, 0, w, d, h, Blocks.STONE_BRICK_SLAB.defaultBlockState());
        for (int i = 1; i <= h; i++) {
            l.add(e(0, i, 0, Blocks.CHISELED_STONE_BRICKS.defaultBlockState()));
            l.add(e(w - 1, i, 0, Blocks.CHISELED_STONE_BRICKS.defaultBlockState()));
            l.add(e(0, i, d - 1, Blocks.CHISELED_STONE_BRICKS.defaultBlockState()));
            l.add(e(w - 1, i, d - 1, Blocks.CHISELED_STONE_BRICKS.defaultBlockState()));
        }
        l.add(e(1, 1, 1, Blocks.FURNACE.defaultBlockState()));
        // Bed foot at (4,1,5); its head is added during normalization.
        l.add(e(w - 2, 1, d - 2, Blocks.WHITE_BED.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> desertHut() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 5, h = 4, d = 5;
        box(l, 0, 0, 0, w, h, d, Blocks.SANDSTONE.defaultBlockState(),
                Blocks.SMOOTH_SANDSTONE.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.SPRUCE_DOOR.defaultBlockState());
        // The slab roof replaces the top wall layer at y 4; the parapet loops below then ring it
        // at y 5 the same way wall() does, with each corner written once.
        floor(l, 0, 0, w, d, h, Blocks.SANDSTONE_SLAB.defaultBlockState());
        for (int i = 0; i < w; i++) {
            l.add(e(i, h + 1, 0, Blocks.SANDSTONE_WALL.defaultBlockState()));
            l.add(e(i, h + 1, d - 1, Blocks.SANDSTONE_WALL.defaultBlockState()));
        }
        for (int j = 1; j < d - 1; j++) {
            l.add(e(0, h + 1, j, Blocks.SANDSTONE_WALL.defaultBlockState()));
            l.add(e(w - 1, h + 1, j, Blocks.SANDSTONE_WALL.defaultBlockState()));
        }
        // Bed foot at (2,1,3); facing north, its head lands at (2,1,2), between the torches at
        // (1,1,2) and (3,1,2).
        l.add(e(2, 1, d - 2, Blocks.YELLOW_BED.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> spruceLodge() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 8, h = 5, d = 7;
        box(l, 0, 0, 0, w, h, d, Blocks.SPRUCE_LOG.defaultBlockState(),
                Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.SPRUCE_DOOR.defaultBlockState());
        stairRoof(l, 0, 0, w, d, h, Blocks.SPRUCE_SLAB.defaultBlockState(), Blocks.SPRUCE_LOG.defaultBlockState());
        // Brick chimney at (1,1) from y 0 to 9 (h + 5); it replaces the floor block and rises one
        // above the roof's top row at y 8. The furnace written next replaces the chimney's y 1
        // block, since later entries win.
        col(l, 1, 1, 0, h + 5, Blocks.BRICKS.defaultBlockState());
        l.add(e(1, 1, 1, Blocks.FURNACE.defaultBlockState()));
        l.add(e(w - 2, 1, d - 2, Blocks.CYAN_BED.defaultBlockState()));
        return l;
    }

    /**
     * Workstations line the front-left corner and a bookshelf sits at the back right; torches at
     * (1,1,2) and (7,1,2) stay clear of the bed foot at (1,1,6).
     */
    static List<PlaceEntry> brickHouse() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 9, h = 5, d = 8;
        box(l, 0, 0, 0, w, h, d, Blocks.BRICKS.defaultBlockState(),
                Blocks.STONE_BRICKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        stairRoof(l, 0, 0, w, d, h, Blocks.BRICK_SLAB.defaultBlockState(), Blocks.BRICKS.defaultBlockState());
        l.add(e(1, 1, 1, Blocks.CRAFTING_TABLE.defaultBlockState()));
        l.add(e(2, 1, 1, Blocks.FURNACE.defaultBlockState()));
        l.add(e(w - 2, 1, 1, Blocks.CHEST.defaultBlockState()));
        l.add(e(1, 1, d - 2, Blocks.BLUE_BED.defaultBlockState()));
        l.add(e(w - 2, 1, d - 2, Blocks.BOOKSHELF.defaultBlockState()));
        return l;
    }

    /**
     * One trunk at (4,4) from y 0 to 7 carries a 7 by 7 platform at y 8 covering x and z 1 to 7,
     * walls from y 9 to 11 and a leaf roof at y 12. The ladder column stands at (4, y, 1) for y 1
     * to 7, below the door written at (4,9,1) and (4,10,1) in the front wall.
     */
    static List<PlaceEntry> jungleTreehouse() {
        List<PlaceEntry> l = new ArrayList<>();
        col(l, 4, 4, 0, 8, Blocks.JUNGLE_LOG.defaultBlockState());
        floor(l, 1, 1, 7, 7, 8, Blocks.JUNGLE_PLANKS.defaultBlockState());
        wall(l, 1, 1, 7, 7, 9, 3, Blocks.JUNGLE_LOG.defaultBlockState());
        floor(l, 1, 1, 7, 7, 12, Blocks.JUNGLE_LEAVES.defaultBlockState());
        for (int y = 1; y < 8; y++) l.add(e(4, y, 1, Blocks.LADDER.defaultBlockState()));
        door(l, 4, 9, 1, Blocks.JUNGLE_DOOR.defaultBlockState());
        return l;
    }

    /**
     * Nether brick fence serves as window material. The slab layer at y 5 replaces the top wall
     * layer; a soul campfire and a lodestone sit in opposite inner corners.
     */
    static List<PlaceEntry> netherOutpost() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 6, h = 5, d = 6;
        box(l, 0, 0, 0, w, h, d, Blocks.NETHER_BRICKS.defaultBlockState(),
                Blocks.NETHER_BRICKS.defaultBlockState(), Blocks.NETHER_BRICK_FENCE.defaultBlockState(), Blocks.CRIMSON_DOOR.defaultBlockState());
        floor(l, 0, 0, w, d, h, Blocks.NETHER_BRICK_SLAB.defaultBlockState());
        l.add(e(1, 1, 1, Blocks.SOUL_CAMPFIRE.defaultBlockState()));
        l.add(e(w - 2, 1, d - 2, Blocks.LODESTONE.defaultBlockState()));
        return l;
    }

    /**
     * Round platform of radius 5 centred on (5,5), four pillars from y 1 to 5 at (2,2), (8,2),
     * (2,8) and (8,8), and a three-high ring of radius 2 around a beacon at the centre. A ring of
     * radius 2 never includes its centre cell, so the beacon is not replaced.
     */
    static List<PlaceEntry> endShrine() {
        List<PlaceEntry> l = new ArrayList<>();
        disk(l, 5, 5, 5, 0, Blocks.END_STONE_BRICKS.defaultBlockState());
        col(l, 2, 2, 1, 5, Blocks.PURPUR_PILLAR.defaultBlockState());
        col(l, 8, 2, 1, 5, Blocks.PURPUR_PILLAR.defaultBlockState());
        col(l, 2, 8, 1, 5, Blocks.PURPUR_PILLAR.defaultBlockState());
        col(l, 8, 8, 1, 5, Blocks.PURPUR_PILLAR.defaultBlockState());
        l.add(e(5, 1, 5, Blocks.BEACON.defaultBlockState()));
        for (int y = 1; y <= 3; y++) ring(l, 5, 5, 2, y, Blocks.END_STONE_BRICKS.defaultBlockState());
        return l;
    }

    /**
     * 6 by 6 clay box; with d = 6 the gable rows run from y 4 to 7.
     */
    static List<PlaceEntry> clayCottage() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 6, 4, 6, Blocks.CLAY.defaultBlockState(),
                Blocks.TERRACOTTA.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        stairRoof(l, 0, 0, 6, 6, 4, Blocks.MUD_BRICK_SLAB.defaultBlockState(), Blocks.MUD_BRICKS.defaultBlockState());
        return l;
    }

    /**
     * Ice serves as window material; the snow layer at y 4 replaces the top wall layer.
     */
    static List<PlaceEntry> iceCabin() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 6, h = 4, d = 6;
        box(l, 0, 0, 0, w, h, d, Blocks.BLUE_ICE.defaultBlockState(),
                Blocks.PACKED_ICE.defaultBlockState(), Blocks.ICE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        floor(l, 0, 0, w, d, h, Blocks.SNOW_BLOCK.defaultBlockState());
        return l;
    }

    /**
     * Dome of radius 4 centred on (3,1,3) spans y 1 to 5, and its lowest ring reaches x and z -1
     * and 7, one block beyond the 7 by 7 mycelium pad. Stem walls fill x and z 1 to 5, y 1 to 3,
     * and the door sits in their front face at z 1.
     */
    static List<PlaceEntry> mushroomHouse() {
        List<PlaceEntry> l = new ArrayList<>();
        floor(l, 0, 0, 7, 7, 0, Blocks.MYCELIUM.defaultBlockState());
        dome(l, 3, 1, 3, 4, Blocks.RED_MUSHROOM_BLOCK.defaultBlockState());
        wall(l, 1, 1, 5, 5, 1, 3, Blocks.MUSHROOM_STEM.defaultBlockState());
        door(l, 3, 1, 1, Blocks.OAK_DOOR.defaultBlockState());
        return l;
    }

    /**
     * Carpet is the floor material; the grey wool layer at y 3 replaces the top wall layer.
     */
    static List<PlaceEntry> woolHut() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 5, 3, 5, Blocks.WHITE_WOOL.defaultBlockState(),
                Blocks.WHITE_CARPET.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        floor(l, 0, 0, 5, 5, 3, Blocks.LIGHT_GRAY_WOOL.defaultBlockState());
        return l;
    }

    /**
     * 7 by 6 box; the gable rows run from y 4 to 7 and the first ones replace the top of the front
     * and back walls.
     */
    static List<PlaceEntry> mudBrickHome() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 7, 4, 6, Blocks.MUD_BRICKS.defaultBlockState(),
                Blocks.PACKED_MUD.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        stairRoof(l, 0, 0, 7, 6, 4, Blocks.MUD_BRICK_SLAB.defaultBlockState(), Blocks.MUD_BRICKS.defaultBlockState());
        return l;
    }

    /**
     * Flat brown terracotta roof at y 4, replacing the top wall layer.
     */
    static List<PlaceEntry> terracottaHome() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 7, 4, 7, Blocks.ORANGE_TERRACOTTA.defaultBlockState(),
                Blocks.TERRACOTTA.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        floor(l, 0, 0, 7, 7, 4, Blocks.BROWN_TERRACOTTA.defaultBlockState());
        return l;
    }

    /**
     * 7 by 6 mangrove box with a slab gable from y 4 to 7.
     */
    static List<PlaceEntry> mangroveCabin() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 7, 4, 6, Blocks.MANGROVE_LOG.defaultBlockState(),
                Blocks.MANGROVE_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.MANGROVE_DOOR.defaultBlockState());
        stairRoof(l, 0, 0, 7, 6, 4, Blocks.MANGROVE_SLAB.defaultBlockState(), Blocks.MANGROVE_LOG.defaultBlockState());
        for (int x = 1; x < 6; x += 2) col(l, x, 0, 0, -3, Blocks.MANGROVE_ROOTS.defaultBlockState());
        return l;
    }

    /**
     * Main house 11 by 9 with a gable from y 5 to 9, an annex on its east side, a farmland plot
     * behind it and fence rows below ground level.
     */
    static List<PlaceEntry> oakFarmhouse() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 11, h = 5, d = 9;
        box(l, 0, 0, 0, w, h, d, Blocks.OAK_LOG.defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        stairRoof(l, 0, 0, w, d, h, Blocks.OAK_SLAB.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState());
        // The annex starts at x = w (11), so its west wall at x 11 stands beside the main east
        // wall at x 10 rather than sharing it. Being 5 wide and 9 deep it gets fence windows at
        // (12,2,0), (14,2,0), (11,2,4) and (15,2,4), and its door at x 13.
        box(l, w, 0, 0, 5, 4, d, Blocks.OAK_PLANKS.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.OAK_FENCE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Farmland covers x 0 to 7, z 9 to 12 at y 0, just behind the back wall at z 8.
        for (int x = 0; x < 8; x++)
            for (int z = d; z < d + 4; z++)
                l.add(e(x, 0, z, Blocks.FARMLAND.defaultBlockState()));
        // Fences run along z 8 and z 13 from x -1 to 8, at y -1, one below the floor level.
        for (int x = -1; x <= 8; x++) {
            l.add(e(x, -1, d - 1, Blocks.OAK_FENCE.defaultBlockState()));
            l.add(e(x, -1, d + 4, Blocks.OAK_FENCE.defaultBlockState()));
        }
        return l;
    }

    static List<PlaceEntry> darkOakManor() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 12, h = 7, d = 10;
        box(l, 0, 0, 0, w, h, d, Blocks.DARK_OAK_LOG.defaultBlockState(),
                Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.DARK_OAK_DOOR.defaultBlockState());
        stairRoof(l, 0, 0, w, d, h, Blocks.DARK_OAK_SLAB.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState());
        // Upper storey floor at y 6 over the inner 10 by 8 area; the gable above starts at y 7.
        floor(l, 1, 1, w - 2, d - 2, h - 1, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        // Balcony deck from z 10 to 12 across the full width at y 6, with its railing at y 7 on
        // the outer edge z 12.
        floor(l, 0, d, w, 3, h - 1, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        for (int x = 0; x < w; x++) l.add(e(x, h, d + 2, Blocks.DARK_OAK_FENCE.defaultBlockState()));
        // Chimney at (1,1) from y 0 to 10; it replaces the ground floor and upper floor blocks at
        // that column.
        col(l, 1, 1, 0, h + 4, Blocks.BRICKS.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> birchVilla() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 10, h = 5, d = 10;
        box(l, 0, 0, 0, w, h, d, Blocks.BIRCH_LOG.defaultBlockState(),
                Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.BIRCH_DOOR.defaultBlockState());
        // The slab layer at y 5 replaces the top wall layer.
        floor(l, 0, 0, w, d, h, Blocks.BIRCH_SLAB.defaultBlockState());
        // Grass over the inner 8 by 8 area replaces the plank floor there, leaving planks only
        // under the walls.
        floor(l, 1, 1, w - 2, d - 2, 0, Blocks.GRASS_BLOCK.defaultBlockState());
        l.add(e(4, 1, 4, Blocks.OAK_SAPLING.defaultBlockState()));
        // Extra side panes at z 2, 5 and 8; z 5 is where box already put its side window, so that
        // one only repeats it.
        for (int z = 2; z < d - 1; z += 3) {
            l.add(e(0, 2, z, Blocks.GLASS_PANE.defaultBlockState()));
            l.add(e(w - 1, 2, z, Blocks.GLASS_PANE.defaultBlockState()));
        }
        return l;
    }

    static List<PlaceEntry> acaciaBungalow() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 9, h = 4, d = 8;
        box(l, 0, 0, 0, w, h, d, Blocks.ACACIA_LOG.defaultBlockState(),
                Blocks.ACACIA_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.ACACIA_DOOR.defaultBlockState());
        // Overhang of 11 by 10 from x -1 to 9 and z -1 to 8 at y 4, replacing the top wall layer
        // and projecting one block beyond each face.
        floor(l, -1, -1, w + 2, d + 2, h, Blocks.ACACIA_SLAB.defaultBlockState());
        // Deck 3 deep from z 8 to 10 at floor level; its first row shares z 8 with the back wall's
        // floor row.
        floor(l, 0, d, w, 3, 0, Blocks.ACACIA_PLANKS.defaultBlockState());
        // Railing along the outer deck edge at z 10, one above the deck.
        for (int x = 0; x < w; x++) l.add(e(x, 1, d + 2, Blocks.ACACIA_FENCE.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> cherryHouse() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 8, h = 5, d = 7;
        box(l, 0, 0, 0, w, h, d, Blocks.CHERRY_LOG.defaultBlockState(),
                Blocks.CHERRY_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.CHERRY_DOOR.defaultBlockState());
        stairRoof(l, 0, 0, w, d, h, Blocks.CHERRY_SLAB.defaultBlockState(), Blocks.CHERRY_LOG.defaultBlockState());
        // Tree beside the house at (10,3): a log from y 0 to 4, a leaf disk of radius 3 at y 5 and
        // of radius 2 at y 6.
        col(l, w + 2, d / 2, 0, 5, Blocks.CHERRY_LOG.defaultBlockState());
        disk(l, w + 2, d / 2, 3, 5, Blocks.CHERRY_LEAVES.defaultBlockState());
        disk(l, w + 2, d / 2, 2, 6, Blocks.CHERRY_LEAVES.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> blackstoneKeep() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 8, h = 7, d = 8;
        box(l, 0, 0, 0, w, h, d, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                Blocks.BLACKSTONE.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.WARPED_DOOR.defaultBlockState());
        // The slab layer at y 7 replaces the top wall layer, and the battlements written next sit
        // one above it.
        floor(l, 0, 0, w, d, h, Blocks.BLACKSTONE_SLAB.defaultBlockState());
        // Every second cell on the front and back rows, x 0, 2, 4, 6; the loop after it puts the
        // same pattern on x 0 and x 7 at z 0, 2, 4, 6.
        for (int x = 0; x < w; x += 2) {
            l.add(e(x, h + 1, 0, Blocks.POLISHED_BLACKSTONE.defaultBlockState()));
            l.add(e(x, h + 1, d - 1, Blocks.POLISHED_BLACKSTONE.defaultBlockState()));
        }
        for (int z = 0; z < d; z += 2) {
            l.add(e(0, h + 1, z, Blocks.POLISHED_BLACKSTONE.defaultBlockState()));
            l.add(e(w - 1, h + 1, z, Blocks.POLISHED_BLACKSTONE.defaultBlockState()));
        }
        // Pole at (1,1) from y 0 to 9; it replaces the floor block and rises two above the roof.
        col(l, 1, 1, 0, h + 3, Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> deepslateBunker() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 10, h = 4, d = 8;
        // Solid cobbled block from y -4 to -1, fully below the anchor.
        fill(l, 0, -h, 0, w, h, d, Blocks.COBBLED_DEEPSLATE.defaultBlockState());
        // Air hollows x 1 to 8, y -3 to -2, z 1 to 6; those cells are dropped in normalization, so
        // the interior is left out of the plan.
        fill(l, 1, -h + 1, 1, w - 2, h - 2, d - 2, Blocks.AIR.defaultBlockState());
        // The brick floor at y -4 replaces the bottom layer under the room.
        floor(l, 1, 1, w - 2, d - 2, -h, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        // Iron door at (5,-3,0) and (5,-2,0), replacing two cells of the z 0 wall.
        door(l, w / 2, -h + 1, 0, Blocks.IRON_DOOR.defaultBlockState());
        // The chest replaces an air entry, so it survives normalization.
        l.add(e(1, -h + 1, 1, Blocks.CHEST.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> prismarineCottage() {
        List<PlaceEntry> l = new ArrayList<>();
        // Sea lanterns take the place of window glass.
        box(l, 0, 0, 0, 7, 4, 7, Blocks.PRISMARINE.defaultBlockState(),
                Blocks.PRISMARINE_BRICKS.defaultBlockState(), Blocks.SEA_LANTERN.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        floor(l, 0, 0, 7, 7, 4, Blocks.DARK_PRISMARINE.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> quartzPavilion() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 8, 5, 8, Blocks.QUARTZ_BLOCK.defaultBlockState(),
                Blocks.QUARTZ_BRICKS.defaultBlockState(), Blocks.GLASS.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Quartz slab overhang from x and z -1 to 8 at y 5, replacing the top wall layer.
        floor(l, -1, -1, 10, 10, 5, Blocks.QUARTZ_SLAB.defaultBlockState());
        // Pillars at (1,1) and (6,1) from y 1 to 4, just in front of the torches at z 2.
        col(l, 1, 1, 1, 4, Blocks.QUARTZ_PILLAR.defaultBlockState());
        col(l, 6, 1, 1, 4, Blocks.QUARTZ_PILLAR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> copperLodge() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 7, 4, 6, Blocks.COPPER_BLOCK.defaultBlockState(),
                Blocks.CUT_COPPER.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // 7 by 6 copper box with a cut copper slab gable from y 4 to 7.
        stairRoof(l, 0, 0, 7, 6, 4, Blocks.CUT_COPPER_SLAB.defaultBlockState(), Blocks.COPPER_BLOCK.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> mossyRuin() {
        List<PlaceEntry> l = new ArrayList<>();
        // Air windows and an air door turn those spots into openings: front gaps at x 2 and 4 on y
        // 2 and x 3 on y 1 and 2. No roof is added.
        box(l, 0, 0, 0, 6, 4, 6, Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.AIR.defaultBlockState());
        // One more gap at (1,2,0), so the front row at y 2 is open from x 1 to 4.
        l.add(e(1, 2, 0, Blocks.AIR.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> warpedCabin() {
        List<PlaceEntry> l = new ArrayList<>();
        // Plain 6 by 6 warped box, walls y 1 to 4, without a roof.
        box(l, 0, 0, 0, 6, 4, 6, Blocks.WARPED_STEM.defaultBlockState(),
                Blocks.WARPED_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.WARPED_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> crimsonOutpost() {
        List<PlaceEntry> l = new ArrayList<>();
        // 6 by 6 crimson box with 5-high walls and fence windows, without a roof.
        box(l, 0, 0, 0, 6, 5, 6, Blocks.CRIMSON_STEM.defaultBlockState(),
                Blocks.CRIMSON_PLANKS.defaultBlockState(), Blocks.NETHER_BRICK_FENCE.defaultBlockState(), Blocks.CRIMSON_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> tuffTower() {
        List<PlaceEntry> l = new ArrayList<>();
        int h = 10, r = 3;
        // Round tower of radius 3 around (5,5) from y 0 to 9.
        for (int y = 0; y < h; y++) ring(l, 5, 5, r, y, Blocks.STONE_BRICKS.defaultBlockState());
        // Slab cover from x and z 2 to 7 at y 10, one above the top ring.
        floor(l, 2, 2, 6, 6, h, Blocks.STONE_SLAB.defaultBlockState());
        // Centre column from y 10 to 12; its first block replaces the slab at (5,10,5).
        col(l, 5, 5, h, 3, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> basaltHut() {
        List<PlaceEntry> l = new ArrayList<>();
        // Air windows leave four holes at y 2: (1,2,0), (3,2,0), (0,2,2) and (4,2,2).
        box(l, 0, 0, 0, 5, 4, 5, Blocks.BASALT.defaultBlockState(),
                Blocks.POLISHED_BASALT.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.CRIMSON_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> bambooLodge() {
        List<PlaceEntry> l = new ArrayList<>();
        // 8 by 7 bamboo box: front windows at x 3 and 5 around the door at x 4, side windows at z
        // 3.
        box(l, 0, 0, 0, 8, 4, 7, Blocks.BAMBOO_BLOCK.defaultBlockState(),
                Blocks.BAMBOO_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.BAMBOO_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> jungleVilla() {
        List<PlaceEntry> l = new ArrayList<>();
        // 9 by 9 jungle box: door at x 4, front windows at x 3 and 5, side windows at z 4.
        box(l, 0, 0, 0, 9, 5, 9, Blocks.JUNGLE_LOG.defaultBlockState(),
                Blocks.JUNGLE_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.JUNGLE_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> graniteCottage() {
        List<PlaceEntry> l = new ArrayList<>();
        // 6 by 6 granite box with polished granite floor, without a roof.
        box(l, 0, 0, 0, 6, 4, 6, Blocks.GRANITE.defaultBlockState(),
                Blocks.POLISHED_GRANITE.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> dioriteHouse() {
        List<PlaceEntry> l = new ArrayList<>();
        // 6 by 6 diorite box with polished diorite floor, without a roof.
        box(l, 0, 0, 0, 6, 4, 6, Blocks.DIORITE.defaultBlockState(),
                Blocks.POLISHED_DIORITE.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> andesiteHome() {
        List<PlaceEntry> l = new ArrayList<>();
        // 6 by 6 andesite box with polished andesite floor, without a roof.
        box(l, 0, 0, 0, 6, 4, 6, Blocks.ANDESITE.defaultBlockState(),
                Blocks.POLISHED_ANDESITE.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> mossyCobbleRuin() {
        List<PlaceEntry> l = new ArrayList<>();
        // Air windows and air door: openings at x 1 and 3 on y 2 and a two-high gap at x 2 in the
        // front wall.
        box(l, 0, 0, 0, 5, 3, 5, Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.AIR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> purpurShrine() {
        List<PlaceEntry> l = new ArrayList<>();
        // 6 by 6 purpur box with 5-high walls, without a roof.
        box(l, 0, 0, 0, 6, 5, 6, Blocks.PURPUR_BLOCK.defaultBlockState(),
                Blocks.PURPUR_PILLAR.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> amethystRetreat() {
        List<PlaceEntry> l = new ArrayList<>();
        // 5 by 5 amethyst box with tinted glass windows.
        box(l, 0, 0, 0, 5, 4, 5, Blocks.AMETHYST_BLOCK.defaultBlockState(),
                Blocks.SMOOTH_BASALT.defaultBlockState(), Blocks.TINTED_GLASS.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> calciteHut() {
        List<PlaceEntry> l = new ArrayList<>();
        // 5 by 5 calcite box with a diorite floor.
        box(l, 0, 0, 0, 5, 4, 5, Blocks.CALCITE.defaultBlockState(),
                Blocks.DIORITE.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> packedIceLodge() {
        List<PlaceEntry> l = new ArrayList<>();
        // 7 by 6 packed ice box with blue ice floor and ice windows.
        box(l, 0, 0, 0, 7, 4, 6, Blocks.PACKED_ICE.defaultBlockState(),
                Blocks.BLUE_ICE.defaultBlockState(), Blocks.ICE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> sculkOutpost() {
        List<PlaceEntry> l = new ArrayList<>();
        // Air windows give open holes at y 2; the door is iron.
        box(l, 0, 0, 0, 6, 4, 6, Blocks.SCULK.defaultBlockState(),
                Blocks.NETHER_BRICKS.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.IRON_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> magmaKeep() {
        List<PlaceEntry> l = new ArrayList<>();
        // Magma walls over netherrack, with air windows as open holes.
        box(l, 0, 0, 0, 6, 4, 6, Blocks.MAGMA_BLOCK.defaultBlockState(),
                Blocks.NETHERRACK.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.CRIMSON_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> soulSandShrine() {
        List<PlaceEntry> l = new ArrayList<>();
        // Soul sand walls over soul soil, with air windows as open holes.
        box(l, 0, 0, 0, 5, 4, 5, Blocks.SOUL_SAND.defaultBlockState(),
                Blocks.SOUL_SOIL.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.WARPED_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> honeycombHome() {
        List<PlaceEntry> l = new ArrayList<>();
        // Honeycomb walls with yellow stained glass windows.
        box(l, 0, 0, 0, 5, 4, 5, Blocks.HONEYCOMB_BLOCK.defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(), Blocks.YELLOW_STAINED_GLASS.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> strippedBirchHome() {
        List<PlaceEntry> l = new ArrayList<>();
        // 6 by 6 stripped birch box with birch planks floor.
        box(l, 0, 0, 0, 6, 4, 6, Blocks.STRIPPED_BIRCH_LOG.defaultBlockState(),
                Blocks.BIRCH_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.BIRCH_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> medievalTower() {
        List<PlaceEntry> l = new ArrayList<>();
        int h = 14;
        // Round tower of radius 4 around (4,4) from y 0 to 13.
        for (int y = 0; y < h; y++) ring(l, 4, 4, 4, y, Blocks.STONE_BRICKS.defaultBlockState());
        // These floors cover x and z 1 to 7 and include some ring cells, e.g. (1,y,1) at offset
        // (-3,-3), distance 4.24 rounding to 4. Written after the rings, they replace those cells
        // at y 0, 6 and 12.
        floor(l, 1, 1, 7, 7, 0, Blocks.COBBLESTONE.defaultBlockState());
        floor(l, 1, 1, 7, 7, 6, Blocks.OAK_PLANKS.defaultBlockState());
        floor(l, 1, 1, 7, 7, 12, Blocks.OAK_PLANKS.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> gothicCathedral() {
        List<PlaceEntry> l = new ArrayList<>();
        int w = 9, h = 12, d = 16;
        // Hall 9 wide and 16 deep with 12-high walls; glass windows at x 3 and 5 in front and at z
        // 8 on the sides.
        box(l, 0, 0, 0, w, h, d, Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.SMOOTH_STONE.defaultBlockState(), Blocks.GLASS.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Buttresses at z 2, 5, 8 and 11 on both side walls from y 0 to 14; they replace wall and
        // floor cells there, including the side windows at z 8.
        for (int z = 2; z < d - 2; z += 3) {
            col(l, 0, z, 0, h + 3, Blocks.STONE_BRICK_WALL.defaultBlockState());
            col(l, w - 1, z, 0, h + 3, Blocks.STONE_BRICK_WALL.defaultBlockState());
        }
        // Spire of rings centred on (4,8) starting at the wall top y 12: radii 5 down to 0 up to y
        // 17, cap at y 18. Radius 5 reaches x -1 to 9, one block past each side wall.
        pyramid(l, w / 2, d / 2, h, 6, Blocks.COBBLESTONE.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> lighthouse() {
        List<PlaceEntry> l = new ArrayList<>();
        int h = 18;
        // Bands of three rows: (y/3) % 2 is 0 for y 0 to 2, 1 for 3 to 5, and so on, so white and
        // red alternate every three layers.
        for (int y = 0; y < h; y++)
            ring(l, 3, 3, 3, y, (y / 3) % 2 == 0 ? Blocks.WHITE_WOOL.defaultBlockState() : Blocks.RED_WOOL.defaultBlockState());
        // Glass dome of radius 2 on top of the tower, from y 18 to 20.
        dome(l, 3, h, 3, 2, Blocks.RED_STAINED_GLASS.defaultBlockState());
        // Offset (0,1,0) from the dome centre is distance 1, outside the shell band of 1.5 to 2.5,
        // so the glowstone sits inside the dome.
        l.add(e(3, h + 1, 3, Blocks.GLOWSTONE.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> windmill() {
        List<PlaceEntry> l = new ArrayList<>();
        int h = 10;
        // Radius shrinks with y/4: 3 for y 0 to 3, 2 for y 4 to 7, 1 for y 8 and 9.
        for (int y = 0; y < h; y++) ring(l, 3, 3, 3 - (y / 4), y, Blocks.WHITE_WOOL.defaultBlockState());
        // Axle at (3,0) from y 5 to 8; at those heights the rings have radius 2 or 1, so it stands
        // in front of the wall.
        col(l, 3, 0, h / 2, 4, Blocks.OAK_LOG.defaultBlockState());
        // Sail of planks at y 7 along z 0 from x 1 to 5; it crosses the axle and replaces the log
        // at (3,7,0).
        row(l, h / 2 + 2, 0, 1, 5, Blocks.OAK_PLANKS.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> barn() {
        List<PlaceEntry> l = new ArrayList<>();
        // 8 by 12 red wool barn with 6-high walls and air windows as open holes.
        box(l, 0, 0, 0, 8, 6, 12, Blocks.RED_WOOL.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Gable from y 6, the wall top, to y 12; for d = 12 the last rows at i = 6 land on z 6 and
        // 5.
        stairRoof(l, 0, 0, 8, 12, 6, Blocks.OAK_SLAB.defaultBlockState(), Blocks.RED_WOOL.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> fortressWall() {
        List<PlaceEntry> l = new ArrayList<>();
        // Solid block 12 long, 6 high and 3 deep.
        fill(l, 0, 0, 0, 12, 6, 3, Blocks.STONE_BRICKS.defaultBlockState());
        // Battlement on top of the z 0 face at every second x, from 0 to 10.
        for (int x = 0; x < 12; x += 2) l.add(e(x, 6, 0, Blocks.STONE_BRICK_WALL.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> marketStall() {
        List<PlaceEntry> l = new ArrayList<>();
        // Fence posts at the four corners of a 5 by 5 stall, y 0 to 2.
        col(l, 0, 0, 0, 3, Blocks.OAK_FENCE.defaultBlockState());
        col(l, 4, 0, 0, 3, Blocks.OAK_FENCE.defaultBlockState());
        col(l, 0, 4, 0, 3, Blocks.OAK_FENCE.defaultBlockState());
        col(l, 4, 4, 0, 3, Blocks.OAK_FENCE.defaultBlockState());
        // Wool canopy at y 3 over the whole stall.
        floor(l, 0, 0, 5, 5, 3, Blocks.WHITE_WOOL.defaultBlockState());
        // Yellow stripe at y 3, z 1 from x 1 to 3; written after the canopy, it replaces those
        // white cells.
        row(l, 3, 1, 1, 3, Blocks.YELLOW_WOOL.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> wizardTower() {
        List<PlaceEntry> l = new ArrayList<>();
        int h = 16;
        // Obsidian tower of radius 3 around (4,4) from y 0 to 15.
        for (int y = 0; y < h; y++) ring(l, 4, 4, 3, y, Blocks.OBSIDIAN.defaultBlockState());
        // Roof rings of radius 4 down to 0 from y 16 to 20 and a cap at y 21; the bottom ring is
        // one block wider than the tower.
        pyramid(l, 4, 4, h, 5, Blocks.DARK_PRISMARINE.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> library() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 7, 5, 7, Blocks.CHISELED_STONE_BRICKS.defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Bookshelf wall x 2 to 4, y 1 to 3, at z 5, just inside the back wall at z 6.
        for (int x = 2; x <= 4; x++)
            for (int y = 1; y <= 3; y++)
                l.add(e(x, y, 5, Blocks.BOOKSHELF.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> blacksmith() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 6, 4, 6, Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.SMOOTH_STONE.defaultBlockState(), Blocks.IRON_BARS.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Lava, anvil and blast furnace in a row along z 1 from x 1 to 3.
        l.add(e(1, 1, 1, Blocks.LAVA.defaultBlockState()));
        l.add(e(2, 1, 1, Blocks.ANVIL.defaultBlockState()));
        l.add(e(3, 1, 1, Blocks.BLAST_FURNACE.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> apothecary() {
        List<PlaceEntry> l = new ArrayList<>();
        // Moss walls over a mud brick floor.
        box(l, 0, 0, 0, 6, 4, 6, Blocks.MOSS_BLOCK.defaultBlockState(),
                Blocks.MUD_BRICKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> bakery() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 6, 4, 6, Blocks.BRICKS.defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Smoker at (2,1,2), between the torches at (1,1,2) and (4,1,2).
        l.add(e(2, 1, 2, Blocks.SMOKER.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> tavern() {
        List<PlaceEntry> l = new ArrayList<>();
        // 9 by 7 dark oak box with 5-high walls, without a roof.
        box(l, 0, 0, 0, 9, 5, 7, Blocks.DARK_OAK_LOG.defaultBlockState(),
                Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.DARK_OAK_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> stable() {
        List<PlaceEntry> l = new ArrayList<>();
        // Dirt pad 8 by 5.
        floor(l, 0, 0, 8, 5, 0, Blocks.DIRT.defaultBlockState());
        // Fence outline from y 1 to 3.
        wall(l, 0, 0, 8, 5, 1, 3, Blocks.OAK_FENCE.defaultBlockState());
        // Hay roof at y 3; written after the fence outline, it replaces its top layer.
        floor(l, 0, 0, 8, 5, 3, Blocks.HAY_BLOCK.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> mineEntrance() {
        List<PlaceEntry> l = new ArrayList<>();
        // Solid cobblestone block 5 by 4 by 5.
        fill(l, 0, 0, 0, 5, 4, 5, Blocks.COBBLESTONE.defaultBlockState());
        // Air tunnel x 1 to 3, y 0 to 2, z 1 to 4, so it opens through the z 4 face and leaves the
        // z 0 face and top layer solid.
        fill(l, 1, 0, 1, 3, 3, 4, Blocks.AIR.defaultBlockState());
        // The rail replaces an air entry inside the tunnel, so it is kept.
        l.add(e(2, 0, 2, Blocks.RAIL.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> clockTower() {
        List<PlaceEntry> l = new ArrayList<>();
        int h = 16;
        // 5 by 5 tower with 16-high walls; the air windows leave holes at y 2 on all four sides
        // except the back.
        box(l, 0, 0, 0, 5, h, 5, Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.SMOOTH_STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Gold block in the front face at y 13, replacing a wall block.
        l.add(e(2, h - 3, 0, Blocks.GOLD_BLOCK.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> observatory() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 7, 6, 7, Blocks.IRON_BLOCK.defaultBlockState(),
                Blocks.SMOOTH_STONE.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.IRON_DOOR.defaultBlockState());
        // Gold dome of radius 3 centred on the wall top at y 6; its bottom ring lies at that same
        // height.
        dome(l, 3, 6, 3, 3, Blocks.GOLD_BLOCK.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> greenhouse() {
        List<PlaceEntry> l = new ArrayList<>();
        box(l, 0, 0, 0, 7, 4, 9, Blocks.OAK_LOG.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GLASS.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Glass layer over x 1 to 5, z 1 to 7 at y 3, inside the walls that run up to y 4.
        fill(l, 1, 3, 1, 5, 1, 7, Blocks.GLASS.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> aqueduct() {
        List<PlaceEntry> l = new ArrayList<>();
        // Solid stone brick block 15 long, 4 high and 3 deep.
        fill(l, 0, 0, 0, 15, 4, 3, Blocks.STONE_BRICKS.defaultBlockState());
        // Water channel along the top layer at z 1, replacing the middle row at y 3.
        fill(l, 0, 3, 1, 15, 1, 1, Blocks.WATER.defaultBlockState());
        // Arches two wide and two high through all three z rows at x 2, 6, 10 and 14. At x 14 the
        // second column x 15 lies beyond the 15-wide fill, so only x 14 is cut there.
        for (int x = 2; x < 15; x += 4) fill(l, x, 0, 0, 2, 2, 3, Blocks.AIR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> romanForum() {
        List<PlaceEntry> l = new ArrayList<>();
        // Stone plaza 12 by 8.
        floor(l, 0, 0, 12, 8, 0, Blocks.SMOOTH_STONE.defaultBlockState());
        // Pillars at x 1, 4, 7 and 10 in two rows at z 1 and 6, from y 1 to 4.
        for (int x = 1; x < 12; x += 3) {
            col(l, x, 1, 1, 4, Blocks.QUARTZ_PILLAR.defaultBlockState());
            col(l, x, 6, 1, 4, Blocks.QUARTZ_PILLAR.defaultBlockState());
        }
        return l;
    }

    static List<PlaceEntry> japanesePagoda() {
        List<PlaceEntry> l = new ArrayList<>();
        int h = 12;
        // 6 by 6 tower with 12-high walls.
        box(l, 0, 0, 0, 6, h, 6, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState(),
                Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.DARK_OAK_DOOR.defaultBlockState());
        // Eaves at y 4, 8 and 12 from x and z -1 to 6: they replace the wall rings at those
        // heights, span the interior and project one block on every side.
        floor(l, -1, -1, 8, 8, 4, Blocks.BLACKSTONE_SLAB.defaultBlockState());
        floor(l, -1, -1, 8, 8, 8, Blocks.BLACKSTONE_SLAB.defaultBlockState());
        floor(l, -1, -1, 8, 8, h, Blocks.BLACKSTONE_SLAB.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> chineseTemple() {
        List<PlaceEntry> l = new ArrayList<>();
        // 8 by 8 red wool hall with fence windows.
        box(l, 0, 0, 0, 8, 5, 8, Blocks.RED_WOOL.defaultBlockState(),
                Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.OAK_FENCE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Gable of 10 by 10 from x and z -1 to 8 starting at the wall top y 5 and rising to y 10;
        // its first rows sit one block outside the front and back walls.
        stairRoof(l, -1, -1, 10, 10, 5, Blocks.BLACKSTONE_SLAB.defaultBlockState(), Blocks.RED_WOOL.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> vikingLonghouse() {
        List<PlaceEntry> l = new ArrayList<>();
        // 6 by 12 hall with air windows as open holes at x 2 and 4 on the front and z 6 on the
        // sides.
        box(l, 0, 0, 0, 6, 4, 12, Blocks.STRIPPED_OAK_LOG.defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Gable from y 4 to 10; for d = 12 the last rows land on z 6 and 5.
        stairRoof(l, 0, 0, 6, 12, 4, Blocks.DARK_OAK_SLAB.defaultBlockState(), Blocks.STRIPPED_OAK_LOG.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> aztecPyramidSmall() {
        List<PlaceEntry> l = new ArrayList<>();
        // Rings around (4,4) of radius 3 down to 0 from y 0 to 3, cap at (4,4,4).
        pyramid(l, 4, 4, 0, 4, Blocks.COBBLESTONE.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> norseHall() {
        List<PlaceEntry> l = new ArrayList<>();
        // 8 by 14 spruce hall: fence windows at x 3 and 5 in front and z 7 on the sides.
        box(l, 0, 0, 0, 8, 5, 14, Blocks.SPRUCE_LOG.defaultBlockState(),
                Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.OAK_FENCE.defaultBlockState(), Blocks.SPRUCE_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> castleKeep() {
        List<PlaceEntry> l = new ArrayList<>();
        // 12 by 12 keep with 10-high walls and iron bar windows.
        box(l, 0, 0, 0, 12, 10, 12, Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.STONE.defaultBlockState(), Blocks.IRON_BARS.defaultBlockState(), Blocks.IRON_DOOR.defaultBlockState());
        // Corner towers from y 0 to 11 replace the wall and floor corners and rise two blocks
        // above the wall top at y 10.
        col(l, 0, 0, 0, 12, Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
        col(l, 11, 0, 0, 12, Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
        col(l, 0, 11, 0, 12, Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
        col(l, 11, 11, 0, 12, Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> palace() {
        List<PlaceEntry> l = new ArrayList<>();
        // 14 by 14 quartz hall: windows at x 6 and 8, door at x 7, side windows at z 7.
        box(l, 0, 0, 0, 14, 8, 14, Blocks.QUARTZ_BLOCK.defaultBlockState(),
                Blocks.QUARTZ_BRICKS.defaultBlockState(), Blocks.GLASS.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Inner floor at y 4 over x and z 1 to 12.
        floor(l, 1, 1, 12, 12, 4, Blocks.QUARTZ_PILLAR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> colosseumMini() {
        List<PlaceEntry> l = new ArrayList<>();
        int h = 6;
        // Round wall of radius 6 around (6,6) from y 0 to 5.
        for (int y = 0; y < h; y++) ring(l, 6, 6, 6, y, Blocks.SMOOTH_STONE.defaultBlockState());
        // Openings at x 2, 4, 6 and 8, y 1 to 4, on z 0 and z 12. Only cells that lie on the ring
        // lose a block; e.g. (6,y,0) is offset (0,-6), distance 6.
        for (int x = 2; x < 10; x += 2)
            for (int y = 1; y < h - 1; y++) {
                l.add(e(x, y, 0, Blocks.AIR.defaultBlockState()));
                l.add(e(x, y, 12, Blocks.AIR.defaultBlockState()));
            }
        return l;
    }

    static List<PlaceEntry> cathedralGrand() {
        List<PlaceEntry> l = new ArrayList<>();
        // 12 by 20 hall with 14-high walls and glass windows.
        box(l, 0, 0, 0, 12, 14, 20, Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.SMOOTH_STONE.defaultBlockState(), Blocks.GLASS.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Rings around (6,10) of radius 7 down to 0 from y 14 to 21, cap at y 22; radius 7 reaches
        // x -1 to 13, past both side walls.
        pyramid(l, 6, 10, 14, 8, Blocks.STONE.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> skyscraperMini() {
        List<PlaceEntry> l = new ArrayList<>();
        int h = 24;
        // 6 by 6 tower with 24-high walls and glass windows.
        box(l, 0, 0, 0, 6, h, 6, Blocks.IRON_BLOCK.defaultBlockState(),
                Blocks.SMOOTH_STONE.defaultBlockState(), Blocks.GLASS.defaultBlockState(), Blocks.IRON_DOOR.defaultBlockState());
        // Inner floors over x and z 1 to 4 at y 2, 5, 8 and so on up to 23.
        for (int y = 2; y < h; y += 3) floor(l, 1, 1, 4, 4, y, Blocks.SMOOTH_STONE.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> greekTemple() {
        List<PlaceEntry> l = new ArrayList<>();
        // Quartz base 10 by 14.
        floor(l, 0, 0, 10, 14, 0, Blocks.QUARTZ_BLOCK.defaultBlockState());
        // Pillars at x 1 and 8 for z 1, 3, 5, 7, 9 and 11, from y 1 to 5.
        for (int z = 1; z < 13; z += 2) {
            col(l, 1, z, 1, 5, Blocks.QUARTZ_PILLAR.defaultBlockState());
            col(l, 8, z, 1, 5, Blocks.QUARTZ_PILLAR.defaultBlockState());
        }
        // Roof slab at y 6 over the whole base, resting on the pillar tops.
        floor(l, 0, 0, 10, 14, 6, Blocks.QUARTZ_BLOCK.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> romanVilla() {
        List<PlaceEntry> l = new ArrayList<>();
        // 11 by 11 quartz box over a terracotta floor.
        box(l, 0, 0, 0, 11, 5, 11, Blocks.QUARTZ_BLOCK.defaultBlockState(),
                Blocks.TERRACOTTA.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Pool of water at y 0 over x and z 4 to 6, replacing the floor there.
        fill(l, 4, 0, 4, 3, 1, 3, Blocks.WATER.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> samuraiCastle() {
        List<PlaceEntry> l = new ArrayList<>();
        // 10 by 10 tower with 12-high walls.
        box(l, 0, 0, 0, 10, 12, 10, Blocks.DARK_OAK_LOG.defaultBlockState(),
                Blocks.DARK_OAK_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.DARK_OAK_DOOR.defaultBlockState());
        // Eaves at y 4, 8 and 12 from x and z -1 to 10: they replace the wall rings at those
        // heights, span the interior and project one block on every side.
        floor(l, -1, -1, 12, 12, 4, Blocks.BLACKSTONE_SLAB.defaultBlockState());
        floor(l, -1, -1, 12, 12, 8, Blocks.BLACKSTONE_SLAB.defaultBlockState());
        floor(l, -1, -1, 12, 12, 12, Blocks.BLACKSTONE_SLAB.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> aztecPyramid() {
        List<PlaceEntry> l = new ArrayList<>();
        // Rings around (6,6) of radius 5 down to 0 from y 0 to 5, cap at (6,6,6).
        pyramid(l, 6, 6, 0, 6, Blocks.COBBLESTONE.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> sphinxMonument() {
        List<PlaceEntry> l = new ArrayList<>();
        // Body 6 wide, 4 high and 10 deep.
        fill(l, 0, 0, 0, 6, 4, 10, Blocks.CHISELED_SANDSTONE.defaultBlockState());
        // Head over x 2 to 3, y 4 to 6, z 6 to 7, standing on the body's top.
        fill(l, 2, 4, 6, 2, 3, 2, Blocks.SANDSTONE.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> undergroundBunker() {
        List<PlaceEntry> l = new ArrayList<>();
        // Solid block from y -6 to -1, fully below the anchor.
        fill(l, 0, -6, 0, 8, 6, 8, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        // Air over x and z 1 to 6, y -5 to -2; once air is dropped the shell is one block thick on
        // every side.
        fill(l, 1, -5, 1, 6, 4, 6, Blocks.AIR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> floatingIslandBase() {
        List<PlaceEntry> l = new ArrayList<>();
        // Dirt disk of radius 5 at y 0 over a stone disk of radius 4 at y -1.
        disk(l, 5, 5, 5, 0, Blocks.DIRT.defaultBlockState());
        disk(l, 5, 5, 4, -1, Blocks.STONE.defaultBlockState());
        // Small box on the island from y 1: at 4 by 4 it gets no windows, its door is at (5,2,3)
        // and its torches at (4,2,4) and (5,2,4).
        box(l, 3, 1, 3, 4, 4, 4, Blocks.OAK_PLANKS.defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> seaFort() {
        List<PlaceEntry> l = new ArrayList<>();
        // 8 by 8 fort with sea lanterns as windows at (3,2,0), (5,2,0), (0,2,4) and (7,2,4).
        box(l, 0, 0, 0, 8, 6, 8, Blocks.PRISMARINE_BRICKS.defaultBlockState(),
                Blocks.DARK_PRISMARINE.defaultBlockState(), Blocks.SEA_LANTERN.defaultBlockState(), Blocks.IRON_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> volcanoBase() {
        List<PlaceEntry> l = new ArrayList<>();
        // Rings around (6,6) of radius 5 down to 0 from y 0 to 5, with the cap at (6,6,6).
        pyramid(l, 6, 6, 0, 6, Blocks.OBSIDIAN.defaultBlockState());
        // Lava at the cap's position; written later, it replaces the obsidian cap.
        l.add(e(6, 6, 6, Blocks.LAVA.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> spaceStation() {
        List<PlaceEntry> l = new ArrayList<>();
        // Glass shell of radius 4 centred on (5,5,5), from y 5 to 9.
        dome(l, 5, 5, 5, 4, Blocks.GLASS.defaultBlockState());
        // Iron deck at y 5 over x and z 2 to 7; it replaces the dome's bottom ring cells inside
        // that square, e.g. (2,5,2) at offset (-3,0,-3), distance 4.24.
        floor(l, 2, 2, 6, 6, 5, Blocks.IRON_BLOCK.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> treeOfLife() {
        List<PlaceEntry> l = new ArrayList<>();
        // Trunk at (4,4) from y 0 to 9.
        col(l, 4, 4, 0, 10, Blocks.OAK_LOG.defaultBlockState());
        // Leaf shell of radius 4 centred on (4,10,4), from y 10 to 14; the centre itself is not
        // part of the shell.
        dome(l, 4, 10, 4, 4, Blocks.OAK_LEAVES.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> dragonLair() {
        List<PlaceEntry> l = new ArrayList<>();
        // Air windows and air door: the front row at y 2 is open from x 4 to 6, with a two-high
        // gap at x 5.
        box(l, 0, 0, 0, 10, 6, 10, Blocks.OBSIDIAN.defaultBlockState(),
                Blocks.NETHERRACK.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.AIR.defaultBlockState());
        // Dragon egg at the floor centre.
        l.add(e(5, 1, 5, Blocks.DRAGON_EGG.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> witchTower() {
        List<PlaceEntry> l = new ArrayList<>();
        // 5 by 5 tower with 9-high walls and air windows as open holes.
        box(l, 0, 0, 0, 5, 9, 5, Blocks.DARK_OAK_LOG.defaultBlockState(),
                Blocks.SPRUCE_PLANKS.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState());
        // Cauldron at (2,1,2), between the torches at (1,1,2) and (3,1,2).
        l.add(e(2, 1, 2, Blocks.CAULDRON.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> jungleTemple() {
        List<PlaceEntry> l = new ArrayList<>();
        // 8 by 10 mossy box with air windows and an air door, so its front has open gaps instead
        // of glass and a door.
        box(l, 0, 0, 0, 8, 5, 10, Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), Blocks.AIR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> oceanMonumentBase() {
        List<PlaceEntry> l = new ArrayList<>();
        // Rings around (6,6) of radius 4 down to 0 from y 0 to 4, cap at (6,5,6).
        pyramid(l, 6, 6, 0, 5, Blocks.PRISMARINE.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> netherCitadel() {
        List<PlaceEntry> l = new ArrayList<>();
        // 10 by 10 nether brick hall with 12-high walls and fence windows.
        box(l, 0, 0, 0, 10, 12, 10, Blocks.NETHER_BRICKS.defaultBlockState(),
                Blocks.NETHER_BRICKS.defaultBlockState(), Blocks.NETHER_BRICK_FENCE.defaultBlockState(), Blocks.CRIMSON_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> endPalace() {
        List<PlaceEntry> l = new ArrayList<>();
        // 12 by 12 end stone hall: magenta glass windows at x 5 and 7 around an iron door at x 6.
        box(l, 0, 0, 0, 12, 12, 12, Blocks.END_STONE_BRICKS.defaultBlockState(),
                Blocks.PURPUR_BLOCK.defaultBlockState(), Blocks.MAGENTA_STAINED_GLASS.defaultBlockState(), Blocks.IRON_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> crystalSpire() {
        List<PlaceEntry> l = new ArrayList<>();
        int h = 16;
        // Radius shrinks with y/5: 3 for y 0 to 4, 2 for y 5 to 9, 1 for y 10 to 14, and 0 at y
        // 15, a single block at (3,15,3).
        for (int y = 0; y < h; y++) ring(l, 3, 3, 3 - (y / 5), y, Blocks.AMETHYST_BLOCK.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> frozenPalace() {
        List<PlaceEntry> l = new ArrayList<>();
        // 10 by 10 packed ice hall with ice windows.
        box(l, 0, 0, 0, 10, 10, 10, Blocks.PACKED_ICE.defaultBlockState(),
                Blocks.BLUE_ICE.defaultBlockState(), Blocks.ICE.defaultBlockState(), Blocks.IRON_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> desertPalace() {
        List<PlaceEntry> l = new ArrayList<>();
        // 12 by 12 sandstone hall with 8-high walls.
        box(l, 0, 0, 0, 12, 8, 12, Blocks.SANDSTONE.defaultBlockState(),
                Blocks.CUT_SANDSTONE.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(), Blocks.SPRUCE_DOOR.defaultBlockState());
        return l;
    }

    static List<PlaceEntry> arabianPalace() {
        List<PlaceEntry> l = new ArrayList<>();
        // 13 by 13 hall with 7-high walls: windows at x 5 and 7 around the door at x 6.
        box(l, 0, 0, 0, 13, 7, 13, Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
                Blocks.QUARTZ_BRICKS.defaultBlockState(), Blocks.YELLOW_STAINED_GLASS_PANE.defaultBlockState(), Blocks.DARK_OAK_DOOR.defaultBlockState());
        // Gold dome of radius 4 centred on (6,7,6), from y 7 to 11; its bottom ring sits inside
        // the walls.
        dome(l, 6, 7, 6, 4, Blocks.GOLD_BLOCK.defaultBlockState());
        // Corner minarets from y 0 to 10 replace the wall and floor corners and rise three blocks
        // above the wall top.
        col(l, 0, 0, 0, 11, Blocks.CHISELED_SANDSTONE.defaultBlockState());
        col(l, 12, 0, 0, 11, Blocks.CHISELED_SANDSTONE.defaultBlockState());
        col(l, 0, 12, 0, 11, Blocks.CHISELED_SANDSTONE.defaultBlockState());
        col(l, 12, 12, 0, 11, Blocks.CHISELED_SANDSTONE.defaultBlockState());
        // Lanterns crown each minaret at y 11.
        l.add(e(0, 11, 0, Blocks.SEA_LANTERN.defaultBlockState()));
        l.add(e(12, 11, 0, Blocks.SEA_LANTERN.defaultBlockState()));
        l.add(e(0, 11, 12, Blocks.SEA_LANTERN.defaultBlockState()));
        l.add(e(12, 11, 12, Blocks.SEA_LANTERN.defaultBlockState()));
        // Beacon at the floor centre, under the dome.
        l.add(e(6, 1, 6, Blocks.BEACON.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> cyberCitadel() {
        List<PlaceEntry> l = new ArrayList<>();
        // 11 by 11 hall with 10-high walls: windows at x 4 and 6 around the door at x 5.
        box(l, 0, 0, 0, 11, 10, 11, Blocks.DEEPSLATE_TILES.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE.defaultBlockState(), Blocks.CYAN_STAINED_GLASS.defaultBlockState(), Blocks.IRON_DOOR.defaultBlockState());
        // Lantern rings of radius 6 around (5,5) at y 2, 6 and 10. The walls lie 5 from the
        // centre, so the ring mostly runs one block outside them; where a cell rounds to 6 on the
        // wall line, such as (0,y,2) at offset (-5,-3), distance 5.83, it replaces a wall block.
        for (int y = 2; y <= 10; y += 4) ring(l, 5, 5, 6, y, Blocks.SEA_LANTERN.defaultBlockState());
        // Glass dome of radius 4 starting at the wall top y 10.
        dome(l, 5, 10, 5, 4, Blocks.CYAN_STAINED_GLASS.defaultBlockState());
        l.add(e(2, 1, 2, Blocks.ENCHANTING_TABLE.defaultBlockState()));
        l.add(e(8, 1, 2, Blocks.ENDER_CHEST.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> skySanctuary() {
        List<PlaceEntry> l = new ArrayList<>();
        // Quartz disk of radius 6 at y 0 over a gold disk of radius 4 at y -1.
        disk(l, 6, 6, 6, 0, Blocks.QUARTZ_BLOCK.defaultBlockState());
        disk(l, 6, 6, 4, -1, Blocks.GOLD_BLOCK.defaultBlockState());
        for (int a = 0; a < 4; a++) {
            // a < 2 gives x 2, otherwise 10; an even a gives z 2, otherwise 10, so the four values
            // of a give (2,2), (2,10), (10,2) and (10,10).
            int px = a < 2 ? 2 : 10, pz = a % 2 == 0 ? 2 : 10;
            col(l, px, pz, 1, 6, Blocks.QUARTZ_PILLAR.defaultBlockState());
        }
        // Glass shell of radius 5 centred on (6,6,6); the pillar tops at y 6 are at offsets like
        // (-4,0,-4), distance 5.66, outside the band of 4.5 to 5.5.
        dome(l, 6, 6, 6, 5, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
        // Lodestone at the centre of the platform.
        l.add(e(6, 1, 6, Blocks.LODESTONE.defaultBlockState()));
        return l;
    }

    static List<PlaceEntry> lanrerexFortress() {
        List<PlaceEntry> l = new ArrayList<>();
        // 13 by 13 hall with 8-high walls and red glass windows, without a roof.
        box(l, 0, 0, 0, 13, 8, 13, Blocks.NETHER_BRICKS.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), Blocks.RED_STAINED_GLASS_PANE.defaultBlockState(), Blocks.CRIMSON_DOOR.defaultBlockState());
        // Corner towers from y 0 to 11 replace the wall and floor corners and rise three blocks
        // above the wall top.
        col(l, 0, 0, 0, 12, Blocks.RED_NETHER_BRICKS.defaultBlockState());
        col(l, 12, 0, 0, 12, Blocks.RED_NETHER_BRICKS.defaultBlockState());
        col(l, 0, 12, 0, 12, Blocks.RED_NETHER_BRICKS.defaultBlockState());
        col(l, 12, 12, 0, 12, Blocks.RED_NETHER_BRICKS.defaultBlockState());
        // Redstone block at (6,9,6), one above the wall top.
        l.add(e(6, 9, 6, Blocks.REDSTONE_BLOCK.defaultBlockState()));
        // Workstations in a row along z 2 from x 2 to 4.
        l.add(e(2, 1, 2, Blocks.CRAFTING_TABLE.defaultBlockState()));
        l.add(e(3, 1, 2, Blocks.BLAST_FURNACE.defaultBlockState()));
        l.add(e(4, 1, 2, Blocks.ANVIL.defaultBlockState()));
        // Bed foot at (10,1,10); its head is added during normalization.
        l.add(e(10, 1, 10, Blocks.RED_BED.defaultBlockState()));
        return l;
    }
}
