/*
 * Reads and writes the discovery state stored on an atlas item stack: a compound holding a version
 * number and capped lists of city ids and town (culture) ids. discoverNearby adds cities and towns
 * of cultures near a player, while chartedAtlas builds a fresh atlas whose city list is picked by
 * a per-cartographer ordering and cut to a size set by the intent. Each access goes through root,
 * which creates the compound when it is absent, so even reads write to the stack's tag.
 */
package com.renvavel.tideforgeforemen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class CultureAtlasData
{
    private static final String ROOT = "TideforgeAtlas";
    private static final int VERSION = 1;

    private CultureAtlasData()
    {
    }

    public static List<UUID> knownCities(final ItemStack atlas)
    {
        return readIds(root(atlas), "Cities");
    }

    public static List<UUID> knownTowns(final ItemStack atlas)
    {
        return readIds(root(atlas), "Towns");
    }

    /**
     * Returns how many new ids were added. A culture that owns a major city adds that city's id to
     * Cities; any other culture adds its own id to Towns.
     */
    public static int discoverNearby(final ItemStack atlas,
            final ServerPlayer player)
    {
        // Sync runs before the two saved-data stores are read, so the loop below sees cities as
        // they stand after it.
        MajorCityPlanner.sync(player.f_8924_);
        final CivilizationSavedData cities =
                CivilizationSavedData.get(player.f_8924_);
        final CultureSavedData cultures =
                CultureSavedData.get(player.f_8924_);
        final CompoundTag tag = root(atlas);
        final List<UUID> cityIds =
                new ArrayList<>(readIds(tag, "Cities"));
        final List<UUID> townIds =
                new ArrayList<>(readIds(tag, "Towns"));
        int discovered = 0;
        for (final CultureRecord culture : cultures.cultures())
        {
            // Only cultures in the same dimension within 160 blocks count.
            if (!culture.dimension().equals(player.m_284548_().m_46472_()
                    .m_135782_()) || culture.center()
                    .m_123331_(player.m_20183_()) > 25600.0D) continue;
            final MajorCityRecord city =
                    cities.cityForCulture(culture.id()).orElse(null);
            if (city != null)
            {
                if (!cityIds.contains(city.id()))
                {
                    cityIds.add(city.id());
                    ++discovered;
                }
            }
            else if (!townIds.contains(culture.id()))
            {
                townIds.add(culture.id());
                ++discovered;
            }
        }
        // Cities are capped at the civilization's six-city limit and towns at 48; writeIds keeps
        // the earliest entries when trimming.
        writeIds(tag, "Cities", cityIds,
                CivilizationSavedData.MAX_MAJOR_CITIES);
        writeIds(tag, "Towns", townIds, 48);
        return discovered;
    }

    public static ItemStack chartedAtlas(final MinecraftServer server,
            final UUID cartographerId, final CartographerIntent intent)
    {
        final ItemStack atlas =
                new ItemStack(TideforgeForemen.CULTURE_ATLAS.get());
        MajorCityPlanner.sync(server);
        // Sorting by stableOrder makes the chosen cities depend only on the cartographer id and
        // the current city ids, so the same cartographer offers the same routes each time.
        final List<MajorCityRecord> cities =
                CivilizationSavedData.get(server).cities().stream()
                .sorted(Comparator.comparingLong(city -> stableOrder(
                        cartographerId, city.id()))).toList();
        // With six cities a GENEROUS cartographer charts five and a SECRETIVE one charts one; with
        // fewer cities limit simply takes all of them.
        final int limit = switch (intent)
        {
            case GENEROUS -> 5;
            case MERCHANT -> 3;
            case RIVAL -> 2;
            case SECRETIVE -> 1;
        };
        final List<UUID> cityIds =
                cities.stream().limit(limit).map(MajorCityRecord::id).toList();
        final CompoundTag tag = root(atlas);
        writeIds(tag, "Cities", cityIds,
                CivilizationSavedData.MAX_MAJOR_CITIES);
        tag.m_128362_("Cartographer", cartographerId);
        tag.m_128359_("Intent", intent.id);
        // An empty city list gives the "Unfinished" name; otherwise two cities give "Civilization
        // Atlas · 2 capital route(s)".
        atlas.m_41714_(Component.m_237113_(cityIds.isEmpty()
                ? "Unfinished Civilization Atlas"
                : "Civilization Atlas · " + cityIds.size()
                + " capital route(s)"));
        return atlas;
    }

    public static ItemStack copy(final ItemStack atlas)
    {
        final ItemStack copy = atlas.m_41777_();
        copy.m_41764_(1);
        return copy;
    }

    /**
     * Version is rewritten on every call, even when the compound already exists.
     */
    private static CompoundTag root(final ItemStack atlas)
    {
        final CompoundTag tag = atlas.m_41784_();
        if (!tag.m_128425_(ROOT, Tag.TAG_COMPOUND))
        {
            final CompoundTag root = new CompoundTag();
            root.m_128405_("Version", VERSION);
            root.m_128365_("Cities", new ListTag());
            root.m_128365_("Towns", new ListTag());
            tag.m_128365_(ROOT, root);
        }
        final CompoundTag root = tag.m_128469_(ROOT);
        root.m_128405_("Version", VERSION);
        return root;
    }

    /**
     * Entries lacking an Id are skipped and repeated ids are kept once, in first-seen order; the
     * result is unmodifiable.
     */
    private static List<UUID> readIds(final CompoundTag root, final String key)
    {
        final List<UUID> ids = new ArrayList<>();
        final ListTag tags = root.m_128437_(key, Tag.TAG_COMPOUND);
        for (int index = 0; index < tags.size(); ++index)
        {
            final CompoundTag tag = tags.m_128728_(index);
            if (tag.m_128403_("Id") && !ids.contains(tag.m_128342_("Id")))
                ids.add(tag.m_128342_("Id"));
        }
        return List.copyOf(ids);
    }

    /**
     * Replaces the whole list under key: duplicates are removed first, then only the first limit
     * ids are written.
     */
    private static void writeIds(final CompoundTag root, final String key,
            final List<UUID> ids, final int limit)
    {
        final ListTag tags = new ListTag();
        ids.stream().distinct().limit(limit).forEach(id -> {
            final CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", id);
            tags.add(tag);
        });
        root.m_128365_(key, tags);
    }

    // Deterministic per-cartographer ordering of cities.
    private static long stableOrder(final UUID cartographer, final UUID city)
    {
        // The cartographer part is one constant XORed into every city's key, yet it still reorders
        // cities because comparingLong compares the results as signed values.
        return cartographer.getMostSignificantBits()
                ^ cartographer.getLeastSignificantBits()
                ^ Long.rotateLeft(city.getMostSignificantBits(), 19)
                ^ city.getLeastSignificantBits();
    }
}
