/*
 * Checks the loading and refusal rules: blueprint JSON parsing and what it rejects, knowledge card
 * defaults and drops, command refusals, forced-ticket limits at load, and skipping saved records
 * that cannot load. The parsing and saved-record tests need no server; they call
 * BlueprintDefinition.parse, KnowledgeManager.m_5787_ and the saved-data load methods directly.
 * The command and ticket tests start a TestHost like the startup tests do.
 */
package com.renvavel.tideforgeforemen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.world.ForgeChunkManager;

class StartupRulesTest {
    /**
     * Every blueprint parsed here gets this id, and the default display name repeats it as
     * "acme:plan".
     */
    private static final ResourceLocation ID = new ResourceLocation("acme", "plan");

    @Test
    void blueprintFilesMustBeCurrentBoundedAndConsistent() {
        // An outline fill from [0,0,0] to [4,3,2] spans 5 × 4 × 3 = 60 positions, and dropping the
        // 3 × 2 × 1 = 6 inside ones leaves 54.
        assertEquals(54, parse("{\"fills\":[{\"from\":[0,0,0],\"to\":[4,3,2],\"block\":\"minecraft:stone\",\"outline\":true}]}")
                .blocks().size());
        // Without a name or specialty, the blueprint falls back to its id as its name and to
        // BUILDER.
        BlueprintDefinition defaults = parse("{\"placements\":[{\"pos\":[0,0,0],\"block\":\"minecraft:stone\"}]}");
        assertEquals("acme:plan", defaults.displayName());
        assertEquals(ForemanSpecialty.BUILDER, defaults.specialty());
        // Rejected in order are format 2, an empty placement list, a two-number pos, x = 33, an
        // invalid block id, two blocks at one position, and a fill 41 blocks wide.
        for (String bad : List.of(
                "{\"format\":2,\"placements\":[{\"pos\":[0,0,0],\"block\":\"minecraft:stone\"}]}",
                "{\"placements\":[]}",
                "{\"placements\":[{\"pos\":[0,0],\"block\":\"minecraft:stone\"}]}",
                "{\"placements\":[{\"pos\":[33,0,0],\"block\":\"minecraft:stone\"}]}",
                "{\"placements\":[{\"pos\":[0,0,0],\"block\":\"Not Valid\"}]}",
                "{\"placements\":[{\"pos\":[0,0,0],\"block\":\"minecraft:stone\"},{\"pos\":[0,0,0],\"block\":\"minecraft:dirt\"}]}",
                "{\"fills\":[{\"from\":[-20,0,-20],\"to\":[20,5,20],\"block\":\"minecraft:stone\"}]}")) {
            assertThrows(JsonParseException.class, () -> parse(bad), bad);
        }
    }

    @Test
    void knowledgeCardsTakeDefaultsAndBadCardsAreDropped() {
        Map<ResourceLocation, JsonElement> cards = new LinkedHashMap<>();
        // A LinkedHashMap keeps the cards in this order, and only " acme " is valid: the blank id,
        // the bad manual id, the empty warning and the array are all dropped.
        cards.put(new ResourceLocation("acme", "press"), JsonParser.parseString("{\"mod_id\":\" acme \"}"));
        cards.put(new ResourceLocation("acme", "blank"), JsonParser.parseString("{\"mod_id\":\"\"}"));
        cards.put(new ResourceLocation("acme", "manual"), JsonParser.parseString("{\"mod_id\":\"acme\",\"manual\":\"Bad Id\"}"));
        cards.put(new ResourceLocation("acme", "warning"), JsonParser.parseString("{\"mod_id\":\"acme\",\"warnings\":[{}]}"));
        cards.put(new ResourceLocation("acme", "array"), JsonParser.parseString("[]"));
        try {
            KnowledgeManager.INSTANCE.m_5787_(cards, null, null);
            KnowledgeEntry card = KnowledgeManager.INSTANCE.all().iterator().next();
            assertEquals(1, KnowledgeManager.INSTANCE.all().size());
            // The mod_id is trimmed, and the title falls back to it.
            assertEquals("acme", card.modId());
            assertEquals("acme", card.title());
            assertEquals(ForemanSpecialty.BUILDER, card.specialty());
            assertEquals("knowledge_only", card.adapterStatus());
            // The lookup by "ACME" is empty, so mod ids are matched with their case.
            assertTrue(KnowledgeManager.INSTANCE.forMod("ACME").isEmpty());
        } finally {
            // An empty map is applied in finally, because the static manager would otherwise keep
            // the card for later tests.
            KnowledgeManager.INSTANCE.m_5787_(Map.of(), null, null);
        }
    }

    @Test
    void foremenCommandsRefuseUnknownWordsMissingForemenAndNonOperators() {
        try (TestHost host = new TestHost()) {
            assertEquals(0, host.command("/foremen summon wizard"));
            assertTrue(host.chat().contains("Unknown specialty: wizard"));
            assertEquals(0, host.command("/foremen mode creative"));
            assertTrue(host.chat().contains("No owned Foreman is within 64 blocks"));
            // "Defense" is accepted although it is written with a capital, and it maps to DEFENSE.
            assertEquals(1, host.command("/foremen summon Defense"));
            assertEquals(0, host.command("/foremen mode hover"));
            assertTrue(host.chat().contains("Unknown work mode: hover"));
            ForemanEntity foreman = host.level().m_6443_(ForemanEntity.class, host.player.m_20191_().m_82400_(8), f -> true).get(0);
            assertEquals(ForemanSpecialty.DEFENSE, foreman.specialty());
            // One item in the foreman's inventory is enough to block dismissal, and the foreman
            // stays alive.
            foreman.inventory().m_6836_(0, new ItemStack(Items.f_42516_));
            assertEquals(0, host.command("/foremen dismiss"));
            assertTrue(host.chat().contains("Empty this Foreman's inventory before dismissing it"));
            assertTrue(foreman.m_6084_());
            // Without operator rights, help fails while parsing and reports the "<--[HERE]"
            // marker, not a message of its own.
            host.server.setOp(host.player.m_36316_(), false);
            assertEquals(0, host.command("/foremen help"));
            assertTrue(host.chat().endsWith("foremen help<--[HERE]"));
        }
    }

    @Test
    void ticketsOfOversizedOrUnauthorisedChartersAreDroppedAtLoad() {
        try (TestHost host = new TestHost()) {
            // After 200 ticks the first charter exists; 49 extra tickets under its id, at x 100 to
            // 148 and z 100, then push its total over the limit.
            host.tick(200);
            SettlementProgressRecord city = CivilizationSavedData.get(host.server).settlementProgress().iterator().next();
            int cx = city.depot().m_123341_() >> 4, cz = city.depot().m_123343_() >> 4;
            for (int i = 0; i < 49; i++) {
                ForgeChunkManager.forceChunk(host.level(), TideforgeForemen.MOD_ID, city.cityId(), 100 + i, 100, true, true);
            }
            host.restart();
            // After the restart none of the charter's tickets survive, not even the depot chunk's
            // own ticket.
            assertFalse(ForgeChunkManager.isForced(host.level(), cx, cz));
            host.tick(1); // the enabled charter takes its capped tickets again
            assertTrue(ForgeChunkManager.isForced(host.level(), cx, cz));
            // Removing operator rights before the second restart leaves the depot chunk without a
            // ticket after it.
            host.server.setOp(host.player.m_36316_(), false);
            host.restart();
            assertFalse(ForgeChunkManager.isForced(host.level(), cx, cz));
        }
    }

    @Test
    void savedRecordsThatCannotLoadAreSkipped() {
        // One valid record with an empty anchor kind and one empty tag are saved; load keeps one
        // record, and the empty kind comes back as "unknown".
        CompoundTag good = new MilitiaSettlementRecord(UUID.randomUUID(), new ResourceLocation("minecraft", "overworld"),
                BlockPos.f_121853_, MilitiaFaction.HOSTILE_OUTPOST, "", 1L, 1L, List.of()).save();
        ListTag settlements = new ListTag();
        settlements.add(good);
        settlements.add(new CompoundTag());
        CompoundTag militia = new CompoundTag();
        militia.m_128365_("Settlements", settlements);
        MilitiaSettlementRecord loaded = MilitiaSettlementSavedData.load(militia).settlements().iterator().next();
        assertEquals(1, MilitiaSettlementSavedData.load(militia).settlements().size());
        assertEquals("unknown", loaded.anchorKind());

        CompoundTag proposal = new SettlementProposal(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
                ID, new ResourceLocation("minecraft", "overworld"), BlockPos.f_121853_, BlueprintRotation.SOUTH, 1L, true, "r").save();
        CompoundTag broken = proposal.m_6426_();
        // The broken copy is put ahead of the good proposal, so skipping it must not stop the rest
        // of the list from loading.
        broken.m_128359_("Blueprint", "Not Valid");
        ListTag proposals = new ListTag();
        proposals.add(broken);
        proposals.add(proposal);
        CompoundTag plans = new CompoundTag();
        plans.m_128365_("Proposals", proposals);
        assertEquals(List.of(ID), SettlementPlansSavedData.load(plans).all().stream().map(SettlementProposal::blueprintId).toList());
    }

    private static BlueprintDefinition parse(String json) {
        // getAsJsonObject throws on text that is not an object, so every case here is written as a
        // JSON object.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        return BlueprintDefinition.parse(ID, root);
    }
}
