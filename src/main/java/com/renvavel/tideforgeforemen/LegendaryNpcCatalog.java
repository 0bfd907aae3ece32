/*
 * Keeps a fixed, ordered list of thirty legendary NPC identities. Each has an id, display name,
 * title, role, a text note on the mods it ties into, a building program and exactly four story
 * beats. The list is built once at class load through the helper e, which packs the four beat
 * strings into a list. The Entry constructor rejects any row missing one of the required parts, so
 * a bad row fails class initialization instead of surfacing later. byId and indexOf look entries
 * up by exact id.
 */
package com.renvavel.tideforgeforemen;

import java.util.List;
import java.util.Optional;

/**
 * Fixed story identities for the legendary NPCs.
 */
public final class LegendaryNpcCatalog {
    /**
     * integration and buildingProgram are free text and are never checked, so they may be null or
     * blank. Only the fields tested in the constructor are required.
     */
    public record Entry(String id, String name, String title, LegendaryRole role, String integration,
            String buildingProgram, List<String> storyBeats) {
        /**
         * This is the canonical constructor, so the checks run for every Entry, whether it is
         * built through e or directly. The beats must number exactly four: three or five beats
         * throw just as a blank name does.
         */
        public Entry {
            // Each null test comes before the matching isBlank call, so a null id, name or title
            // ends here as IllegalArgumentException rather than NullPointerException.
            if (id == null || id.isBlank() || name == null || name.isBlank() || title == null || title.isBlank()
                    || role == null || storyBeats == null || storyBeats.size() != 4) {
                throw new IllegalArgumentException("A legendary NPC needs an id, identity, role, and four story beats");
            }
            // The parameter is reassigned before the implicit field assignment, so the entry
            // stores an unmodifiable copy and later changes to the caller's list cannot reach it.
            // List.copyOf also throws if any beat is null.
            storyBeats = List.copyOf(storyBeats);
        }
    }

    /**
     * Position in this list is what indexOf returns: 0 for aurelian_thorn up to 29 for
     * veyra_nightglass. Inserting or reordering rows shifts the index of every later entry. Ids
     * are kept unique by hand, and byId and indexOf both stop at the first match, so a repeated id
     * would hide the later row. Roles repeat: five commanders, five scientists, four engineers,
     * three monarchs, three cartographers, and two each of civic leaders, merchants, explorers,
     * diplomats and household figures. Similar ids such as orren_deepmantle and oren_flux stay
     * distinct because matching is exact. The list is built with List.of, so it cannot be changed
     * at runtime.
     */
    public static final List<Entry> ENTRIES = List.of(
            e("aurelian_thorn", "Aurelian Thorn", "The Uncrowned Beacon", LegendaryRole.MONARCH, "MCA lineage + Towns & Towers", "great hall, round council, beacon walls", "The crown arrives broken, with no throne.", "A council of rivals swears the Lantern Oath.", "The Ash Banner tests the unfinished walls.", "The Beacon Compact chooses duty over bloodline."),
            e("maris_tideborne", "Maris Tideborne", "Queen of the Moving Harbor", LegendaryRole.MONARCH, "MCA lineage + Towns & Towers ocean village", "fleet palace, floating market, storm refuge", "A royal household survives a shipwreck.", "The fleet names its first harbor without land.", "A storm scatters the crown ships.", "The reunited fleet becomes a city that can move."),
            e("orren_deepmantle", "Orren Deepmantle", "King Beneath the Bell", LegendaryRole.MONARCH, "MCA lineage + cave structures", "cavern throne, rail foundry, refugee ward", "A miner finds a sealed throne below the bells.", "Three clans contest the deep crown.", "The lower galleries wake something ancient.", "The king opens the vault and founds the Deep Assembly."),
            e("elowen_quill", "Elowen Quill", "First Speaker", LegendaryRole.CIVIC_LEADER, "MCA social systems + village meeting points", "assembly hall, school, public archive", "An election is called after the old council vanishes.", "The census reveals a hidden district.", "A disputed law splits the assembly.", "The city adopts a charter every citizen can challenge."),
            e("cassian_vale", "Cassian Vale", "Prince of Open Ledgers", LegendaryRole.MERCHANT, "Forge merchant trades + Create logistics", "grand exchange, warehouse ring, caravan court", "A bankrupt trader buys the abandoned market bell.", "Competing currencies flood the streets.", "A blockade tests the city's stores.", "The Open Ledger makes trade visible and corruption costly."),
            e("imani_rook", "Imani Rook", "Marshal of the Hearth Guard", LegendaryRole.COMMANDER, "TaCZ Special Forces aiming + MCA households", "guard academy, family quarter, civilian shelters", "A veteran refuses an order that endangers civilians.", "The guard adopts family names and home rotations.", "A false alarm exposes a traitor in command.", "The Hearth Guard becomes answerable to the city."),
            e("darius_venn", "Darius Venn", "Captain of the Brass Wing", LegendaryRole.COMMANDER, "Superb Warfare vehicles + tactical terminal", "airfield, hangars, control tower", "A pilot lands a damaged aircraft inside the walls.", "Engineers rebuild the runway under siege.", "The Brass Wing must choose rescue over victory.", "The air corps becomes a civil rescue service in peace."),
            e("sera_holt", "Sera Holt", "Commander of Quiet Thunder", LegendaryRole.COMMANDER, "TaCZ gun operators + settlement morale", "training court, armory, protected barracks", "A silent squad appears without banners.", "Their ammunition ledger points to a smuggler.", "A rival demands the squad's surrender.", "Quiet Thunder takes an oath never to rule the city."),
            e("brann_stone", "Brann Stone", "Warden of Seven Gates", LegendaryRole.COMMANDER, "SecurityCraft ownership + MFFS", "layered gates, checkpoint road, evacuation tunnels", "Seven keys are made for seven gates.", "One key is copied and the inner ward closes.", "The warden must trust a former enemy.", "The gates reopen under a shared biometric charter."),
            e("nyra_skell", "Nyra Skell", "Admiral of the Last Lantern", LegendaryRole.COMMANDER, "Superb Warfare naval vehicles + ocean settlements", "naval dock, lighthouse chain, sea wall", "A lone lantern signals from forbidden water.", "The admiral maps a fleet beneath the fog.", "A leviathan storm breaks the sea wall.", "The lantern chain becomes a neutral rescue route."),
            e("toma_gearwright", "Toma Gearwright", "Master of Turning Streets", LegendaryRole.ENGINEER, "Create kinetics and schematics", "rotating workshop, tram line, mechanical plaza", "A workshop starts turning before its owner arrives.", "The first tram jams beneath the market.", "A rival patents the city's own machine.", "The streets become a public mechanical commons."),
            e("liora_ashbeam", "Liora Ashbeam", "Architect of Empty Air", LegendaryRole.ENGINEER, "Building Gadgets 2 copy-paste selection", "district templates, bridges, reconstruction yard", "An architect marks a building that is not there.", "A copied district reveals a buried foundation.", "The city must rebuild without erasing its ruins.", "Every district receives a shared reconstruction template."),
            e("anika_voln", "Anika Voln", "Keeper of the Cold Core", LegendaryRole.SCIENTIST, "Mekanism, Nuclear Science, HBM radiation", "contained reactor campus, decon ward, cooling yard", "A sealed core arrives without a manifest.", "Radiation marks expose an older accident.", "The coolant compact fails during a civic crisis.", "The reactor remains peaceful under a public safety covenant."),
            e("kenzo_mire", "Kenzo Mire", "The Yellow Warden", LegendaryRole.SCIENTIST, "Voltaic radiation + hazard overlay", "hazmat clinic, monitor posts, quarantine garden", "A warden hears radiation before instruments do.", "A harmless resistance signal causes a panic.", "The true contamination crosses a political border.", "The wardens publish one shared radiation standard."),
            e("oren_flux", "Oren Flux", "Fieldwright of the Hidden Wall", LegendaryRole.ENGINEER, "MFFS projector and biometric access", "concealed field station, capacitor vault, public refuge", "An invisible wall saves strangers and traps its maker.", "A stolen frequency opens the wrong gate.", "The city debates who may control protection.", "The field becomes invisible infrastructure with audited access."),
            e("selene_vox", "Selene Vox", "Astronomer of First Contact", LegendaryRole.SCIENTIST, "Ad Astra planets and life support", "observatory, mission control, signal garden", "A signal repeats the city's oldest song.", "The observatory proves it comes from beyond the sky.", "First contact divides the directorate.", "A peaceful launch is chosen over a weapon test."),
            e("jalen_skyring", "Jalen Skyring", "Pilot of the Unfinished Moon", LegendaryRole.EXPLORER, "Ad Astra rockets + Immersive Aircraft", "pilot school, air dock, launch tower", "A pilot claims to have seen an unfinished moon.", "A prototype returns with impossible dust.", "The launch crew disappears during a storm.", "The recovered crew charts a safe route for every culture."),
            e("mira_cael", "Mira Cael", "Speaker for Strange Gardens", LegendaryRole.SCIENTIST, "Ad Astra environments + Farmer's Delight", "sealed greenhouse, xenobiology lab, seed bank", "A seed grows only beneath an alien sky map.", "The garden changes a family lineage record.", "A blight threatens both worlds.", "The shared seed bank ends the monopoly on survival."),
            e("ivo_starling", "Ivo Starling", "Rocketwright of Common Hands", LegendaryRole.ENGINEER, "Ad Astra + Create + Electrodynamics", "assembly hall, fuel works, public launch rail", "A rocket is designed from ordinary workshop parts.", "The power grid cannot support ignition.", "A merchant league tries to own the launch.", "The first public mission carries every culture's emblem."),
            e("nadiya_flint", "Nadiya Flint", "Archivist of Lost Machines", LegendaryRole.SCIENTIST, "Patchouli/Ponder knowledge + Superb blueprints", "mechanical archive, research tables, museum vault", "A blueprint contradicts every surviving manual.", "The archive discovers a machine erased from history.", "Soldiers demand the design as a weapon.", "The archivist releases a safe civil version to all cities."),
            e("eamon_reed", "Eamon Reed", "Cartographer of Bell Roads", LegendaryRole.CARTOGRAPHER, "Explorer's Compass + Towns & Towers", "atlas post, road beacons, survey lodge", "A blank map points toward a ringing bell.", "A roadside hamlet changes the capital route.", "Bandits steal half the survey plates.", "The completed Bell Road atlas can be copied by players."),
            e("ysra_gull", "Ysra Gull", "Chartmaker of Drowned Streets", LegendaryRole.CARTOGRAPHER, "Explorer's Compass + ocean structures", "floating chart house, buoy route, dive station", "A map is recovered from a drowned cartographer house.", "Its streets continue beneath the sea.", "A rival sells a false route into deep water.", "The true atlas joins surface harbor and abyssal city."),
            e("keir_hollow", "Keir Hollow", "Surveyor of the Underside", LegendaryRole.CARTOGRAPHER, "Explorer's Compass + cave structures", "cave wayposts, elevator hall, deep-road office", "A surveyor maps ceilings instead of floors.", "The inverted route avoids an ancient city alarm.", "An earthquake destroys every old marker.", "The rebuilt route can be traded, stolen, or freely shared."),
            e("rafiq_brass", "Rafiq Brass", "Master of Seven Tenders", LegendaryRole.MERCHANT, "Forge merchants + culture currencies", "exchange court, bonded warehouse, customs gate", "Seven coins buy the same loaf at seven prices.", "A counterfeit crown reaches the palace.", "The exchange closes during wartime.", "A treaty recognizes local money without erasing it."),
            e("amara_wren", "Amara Wren", "Envoy Without a Flag", LegendaryRole.DIPLOMAT, "MCA dialogue + culture diplomacy", "embassy row, neutral inn, treaty garden", "An envoy arrives carrying no nation's seal.", "Two families claim the same border town.", "A duel threatens to become a war.", "The treaty garden becomes neutral ground for every culture."),
            e("mara_voss", "Mara Voss", "Sergeant of the Returning Door", LegendaryRole.HOUSEHOLD, "TaCZ defenders + MCA family contacts", "family barracks, school shelter, memorial court", "A soldier promises to return through the same door.", "A child finds the hidden deployment orders.", "The unit must defend home without abandoning the front.", "Service rotations let soldiers remain parents and partners."),
            e("elian_moss", "Elian Moss", "Physician of Two Armies", LegendaryRole.HOUSEHOLD, "MCA households + militia settlements", "hospital ward, refugee kitchen, truce camp", "A physician treats enemies beneath one roof.", "Both armies accuse the hospital of spying.", "An infection forces a temporary truce.", "The hospital becomes protected by every signed culture."),
            e("niko_farstep", "Niko Farstep", "Scout Beyond the Weather", LegendaryRole.EXPLORER, "Weather2 + Hang Glider + Immersive Aircraft", "storm observatory, cliff runway, rescue posts", "A scout returns ahead of a storm that has no cloud.", "Wind routes reveal a hidden settlement.", "The rescue aircraft is grounded at the worst moment.", "Weather beacons connect the atlas to safe flight corridors."),
            e("pella_rune", "Pella Rune", "Historian of Rebuilt Walls", LegendaryRole.CIVIC_LEADER, "Towns & Towers + Foremen blueprints", "ruin museum, public works hall, reconstruction archive", "A rebuilt wall erases the name of its first builders.", "Old foundations reveal a forgotten culture.", "The city argues whether ruins should remain.", "Every reconstruction gains a visible provenance record."),
            e("veyra_nightglass", "Veyra Nightglass", "Curator of the Thirty", LegendaryRole.DIPLOMAT, "Culture atlas + all optional NPC adapters", "hall of legends, map vault, first-contact chamber", "A curator recognizes thirty repeating figures in history.", "Their stories begin appearing in distant cities.", "One portrait remains blank after its subject arrives.", "The Hall of Thirty records outcomes without forcing them."));

    /**
     * Only static members are used, and the private constructor stops instances from being made.
     */
    private LegendaryNpcCatalog() {}

    /**
     * Matching is exact and case-sensitive, so "Aurelian_Thorn" finds nothing. A null id also
     * gives an empty result rather than an exception, because equals is called on the stored id,
     * which the constructor guarantees is non-null. findFirst returns the earliest match in list
     * order.
     */
    public static Optional<Entry> byId(String id) {
        return ENTRIES.stream().filter(entry -> entry.id().equals(id)).findFirst();
    }

    /**
     * A linear scan that returns the list position: for example 0 for aurelian_thorn, 12 for
     * anika_voln and 29 for veyra_nightglass. It uses the same exact equals rule as byId, so a
     * null or unknown id runs through all thirty entries and reaches the not-found return.
     */
    public static int indexOf(String id) {
        for (int index = 0; index < ENTRIES.size(); index++) {
            if (ENTRIES.get(index).id().equals(id)) return index;
        }
        // -1 means not found. Passing it straight to ENTRIES.get would throw, so callers must
        // check it before using the result as an index.
        return -1;
    }

    /**
     * Lets each row of ENTRIES be a single call by taking the four beats as separate strings, in
     * story order from first to fourth, and wrapping them in List.of. List.of already rejects a
     * null beat with NullPointerException before the Entry check runs, and it always yields
     * exactly four beats, so the size check can only fail for entries built directly.
     */
    private static Entry e(String id, String name, String title, LegendaryRole role, String integration, String buildingProgram,
            String first, String second, String third, String fourth) {
        return new Entry(id, name, title, role, integration, buildingProgram,
                List.of(first, second, third, fourth));
    }
}
