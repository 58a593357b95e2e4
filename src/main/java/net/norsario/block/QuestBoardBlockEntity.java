/*
 * Keeps four quest notices on a placed board. Each slot holds a quest id, the contract behind it
 * and a paper-note skin index, and the three lists share slot positions. ensureOffers fills an
 * empty board from the kill-quest manager using seeded randoms, so the same board id, generation
 * and slot always give the same contract, and it mirrors the contracts into world saved state.
 * serverTick checks every 200 ticks whether the refresh period for the board's level has run out,
 * and refreshOffers then bumps the generation and regenerates. Changes go through sync, which
 * marks the entity dirty and sends an update packet to nearby players; method_11007 and
 * method_11014 save and load all of this state.
 */
package net.norsario.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.norsario.config.QuestBoardContractConfig;
import net.norsario.quest.QuestBoardKillQuestManager;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

public class QuestBoardBlockEntity extends class_2586 {
    /**
     * Sets the fixed size of the three slot lists; they are only ever changed through set or fill,
     * never resized.
     */
    private static final int OFFER_SLOT_COUNT = 4;
    public static final int NORMAL_SKIN_COUNT = ModBlocks.QUEST_NOTES.length;
    /**
     * Skin indices form one range: normal skins first, then three elite skins, then two escort
     * skins. For example, with 6 note blocks, elite is 6..8, escort is 9..10 and OFFER_SKIN_COUNT
     * is 11.
     */
    public static final int ELITE_SKIN_START = NORMAL_SKIN_COUNT;
    public static final int ELITE_SKIN_COUNT = 3;
    public static final int ESCORT_SKIN_START = ELITE_SKIN_START + ELITE_SKIN_COUNT;
    public static final int ESCORT_SKIN_COUNT = 2;
    public static final int OFFER_SKIN_COUNT = ESCORT_SKIN_START + ESCORT_SKIN_COUNT;

    /**
     * This random id is replaced by the saved BoardId when the entity is loaded.
     */
    private UUID boardId = UUID.randomUUID();
    /**
     * A null entry, or a skin of -1, marks an empty slot.
     */
    private final List<class_2960> offers = new ArrayList<>(Collections.nCopies(OFFER_SLOT_COUNT, null));
    private final List<QuestBoardContract> contracts = new ArrayList<>(Collections.nCopies(OFFER_SLOT_COUNT, null));
    private final List<Integer> offerSkins = new ArrayList<>(Collections.nCopies(OFFER_SLOT_COUNT, -1));
    /**
     * While false, the next ensureOffers call generates a full new set instead of repairing the
     * existing one.
     */
    private boolean offersInitialized;
    /**
     * Mixed into every seed, so incrementing it changes every contract and skin the board will
     * generate.
     */
    private long contractGeneration;
    /**
     * -1 means no refresh time has been recorded yet.
     */
    private long lastRefreshTime = -1L;
    private int refreshCheckTicks;

    public QuestBoardBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlocks.QUEST_BOARD_BLOCK_ENTITY, pos, state);
    }

    // Returns this board's stable reputation identity.
    public UUID getBoardId() {
        return this.boardId;
    }

    // Returns this board's persistent reputation.
    public int getReputation() {
        // Off the server, reputation is not looked up and reads as 0.
        return this.field_11863 instanceof class_3218 serverWorld
                ? QuestBoardReputationState.get(serverWorld).reputation(this.boardId)
                : 0;
    }

    // Returns this board's dynamic tier.
    public int getBoardLevel() {
        return QuestBoardContractConfig.INSTANCE.boardLevel(this.getReputation());
    }

    // Returns a snapshot of the current quest offer in each fixed board slot.
    public List<class_2960> getOffers() {
        return Collections.unmodifiableList(new ArrayList<>(this.offers));
    }

    // Returns this offer's independently selected paper-note skin.
    public int getOfferSkin(int slot) {
        if (slot < 0 || slot >= this.offerSkins.size()) {
            return 0;
        }

        int skin = this.offerSkins.get(slot);
        // Unset or out-of-range skins, such as -1, fall back to a normal skin chosen by slot. For
        // example, slot 3 with 6 normal skins gives skin 3.
        return skin >= 0 && skin < OFFER_SKIN_COUNT ? skin : Math.floorMod(slot, NORMAL_SKIN_COUNT);
    }

    // Generates any missing notices.
    public void ensureOffers(class_5819 random) {
        if (this.field_11863 instanceof class_3218 serverWorld) {
            // The board registers its id and position with the reputation state on every call,
            // whether or not it generates anything.
            QuestBoardReputationState.get(serverWorld).register(this.boardId, this.field_11867);
        }

        // An initialized board is only repaired: legacy slots are converted, contracts are
        // re-persisted and missing skins are drawn. migrateLegacyOffers syncs on its own, so a
        // sync here only covers skin changes.
        if (this.offersInitialized) {
            this.migrateLegacyOffers(random);
            this.persistContracts();
            if (this.ensureOfferSkins(random)) this.sync();
            return;
        }

        // The seed depends only on board id and generation, so calling this again for the same
        // generation reproduces the same list.
        class_5819 generationRandom = this.deterministicRandom("contracts", 0);
        int slotCount = OFFER_SLOT_COUNT;
        List<QuestBoardContract> generatedContracts = QuestBoardKillQuestManager.INSTANCE
                .generateContracts(this.boardId, this.contractGeneration, slotCount, this.getBoardLevel(), generationRandom);
        // Returning before setting offersInitialized leaves the board uninitialized, so the next
        // call tries again.
        if (generatedContracts.isEmpty()) return;

        this.offersInitialized = true;
        // The time is only stamped when unset, so a time already stamped by refreshOffers is kept.
        if (this.field_11863 instanceof class_3218 serverWorld && this.lastRefreshTime < 0L) {
            this.lastRefreshTime = serverWorld.method_8532();
        }
        // Stops at the shorter of the slot count and the returned list; slots beyond the returned
        // contracts stay empty.
        for (int slot = 0; slot < slotCount && slot < generatedContracts.size(); slot++) {
            QuestBoardContract contract = generatedContracts.get(slot);
            this.contracts.set(slot, contract);
            this.offers.set(slot, contract.questId());
        }
        this.persistContracts();
        this.ensureOfferSkins(random);
        this.sync();
    }

    // Gives old saved board slots explicit contract state.
    private void migrateLegacyOffers(class_5819 random) {
        boolean changed = false;
        for (int slot = 0; slot < this.offers.size(); slot++) {
            class_2960 offer = this.offers.get(slot);
            // Only slots that have an offer, lack a contract and carry a norsario id starting with
            // village_contract_ are converted.
            if (offer == null || this.contracts.get(slot) != null
                    || !"norsario".equals(offer.method_12836())
                    || !offer.method_12832().startsWith("village_contract_")) continue;

            // Each slot gets its own seeded random, so repeated loads convert the same legacy slot
            // to the same contract.
            QuestBoardContract contract = QuestBoardKillQuestManager.INSTANCE.generateContract(
                    this.boardId,
                    this.contractGeneration,
                    slot,
                    this.getBoardLevel(),
                    this.deterministicRandom("legacy_contract", slot));
            // A slot the manager cannot fill keeps its old offer without a contract.
            if (contract == null) continue;

            this.contracts.set(slot, contract);
            this.offers.set(slot, contract.questId());
            changed = true;
        }
        if (changed) this.sync();
    }

    // Keeps the world-saved contract copy aligned with this board's visible notices.
    private void persistContracts() {
        if (this.field_11863 instanceof class_3218 serverWorld) {
            // Empty slots are left out, so only contracts actually on the board are remembered.
            List<QuestBoardContract> existingContracts = this.contracts.stream().filter(Objects::nonNull).toList();
            QuestBoardContractState.get(serverWorld).remember(existingContracts);
        }
    }

    // Escort and elite-style contracts keep their small skin family; other contracts use the full paper range.
    private boolean ensureOfferSkins(class_5819 random) {
        boolean changed = false;
        for (int slot = 0; slot < this.offers.size(); slot++) {
            if (this.offers.get(slot) == null) continue;

            // An offer with no contract falls into the normal family, which starts at 0.
            int expectedFamily = skinFamilyStart(this.contracts.get(slot));
            int currentSkin = this.offerSkins.get(slot);
            // A valid skin already in the right family is kept, so notes do not change appearance
            // across calls; -1 or a skin from the wrong family is redrawn.
            if (!belongsToSkinFamily(currentSkin, expectedFamily)) {
                int familySize = skinFamilySize(expectedFamily);
                this.offerSkins.set(
                        slot,
                        expectedFamily + this.deterministicRandom("skin", slot).method_43048(familySize));
                changed = true;
            }
        }
        return changed;
    }

    private static int skinFamilyStart(@Nullable QuestBoardContract contract) {
        // Escort is checked first, so a contract that is both escort and elite gets an escort
        // skin.
        if (contract != null && contract.isEscortContract()) return ESCORT_SKIN_START;
        if (contract != null && (contract.isEliteContract() || contract.isHuntGroupContract() || contract.isIncursionContract())) {
            return ELITE_SKIN_START;
        }
        return 0;
    }

    private static boolean belongsToSkinFamily(int skin, int familyStart) {
        int familySize = skinFamilySize(familyStart);
        return skin >= familyStart && skin < familyStart + familySize;
    }

    private static int skinFamilySize(int familyStart) {
        // Any start other than the elite or escort start maps to the normal family size.
        return familyStart == ELITE_SKIN_START
                ? ELITE_SKIN_COUNT
                : familyStart == ESCORT_SKIN_START ? ESCORT_SKIN_COUNT : NORMAL_SKIN_COUNT;
    }

    // Same board, generation, slot, and purpose always describe the same contract.
    private class_5819 deterministicRandom(String purpose, int slot) {
        // Board id halves, generation, purpose hash (shifted into the upper 32 bits) and slot
        // (times a large odd constant) are XORed together. A change in any of them gives a
        // different seed.
        long seed = this.boardId.getMostSignificantBits()
                ^ Long.rotateLeft(this.boardId.getLeastSignificantBits(), 23)
                ^ Long.rotateLeft(this.contractGeneration, 41)
                ^ ((long) purpose.hashCode() << 32)
                ^ ((long) slot * 0x9E3779B97F4A7C15L);
        return class_5819.method_43049(seed);
    }

    public void serverTick(class_3218 serverWorld) {
        // The counter makes the remaining checks run once every 200 calls.
        if (++this.refreshCheckTicks < 200) return;
        this.refreshCheckTicks = 0;

        int resetMinutes = QuestBoardContractConfig.INSTANCE.refreshMinutesForBoardLevel(this.getBoardLevel());
        if (resetMinutes <= 0) return; // Zero or a negative value lets notices stay up until they are completed or removed.

        long currentTime = serverWorld.method_8532();
        // An unset time, or a world time that has moved backwards, restarts the countdown from now
        // instead of refreshing at once.
        if (this.lastRefreshTime < 0L || currentTime < this.lastRefreshTime) {
            this.lastRefreshTime = currentTime;
            this.sync();
            return;
        }
        // Minutes become ticks at 1200 per minute. For example, 30 minutes is 36000 ticks after
        // lastRefreshTime.
        if (currentTime - this.lastRefreshTime < resetMinutes * 1200L) return;
        this.refreshOffers(serverWorld.field_9229);
    }

    // Clears the board and generates its next contract-backed objectives at once.
    public void refreshOffers(class_5819 random) {
        // The generation is bumped before regeneration so the new seeds differ from the old ones.
        this.contractGeneration++;
        if (this.field_11863 instanceof class_3218 serverWorld) {
            this.lastRefreshTime = serverWorld.method_8532();
        }
        // All slots are cleared and ensureOffers regenerates them; if generation returns nothing,
        // the board stays empty until a later ensureOffers call.
        this.offersInitialized = false;
        Collections.fill(this.offers, null);
        Collections.fill(this.contracts, null);
        Collections.fill(this.offerSkins, -1);
        this.ensureOffers(random);
    }

    // Returns whole seconds left before the automatic reset; -1 means notices only change manually.
    public int getSecondsUntilRefresh() {
        // Off the server this reports 0, not -1.
        if (!(this.field_11863 instanceof class_3218 serverWorld)) return 0;
        int resetMinutes = QuestBoardContractConfig.INSTANCE.refreshMinutesForBoardLevel(this.getBoardLevel());
        if (resetMinutes <= 0) return -1;

        // With no recorded refresh, a full period is counted from now.
        long refreshTime = (this.lastRefreshTime < 0L ? serverWorld.method_8532() : this.lastRefreshTime) + resetMinutes * 1200L;
        long remainingTicks = Math.max(0L, refreshTime - serverWorld.method_8532());
        // Rounds up to whole seconds, so 21 ticks reads as 2 seconds, and large values are capped
        // at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (remainingTicks + 19L) / 20L);
    }

    // Clears the slot holding the given quest so it can receive a fresh notice.
    public boolean removeOffer(class_2960 questId) {
        for (int slot = 0; slot < this.offers.size(); slot++) {
            // Empty slots never match, and only the first matching slot is cleared.
            if (!questId.equals(this.offers.get(slot))) continue;
            this.offers.set(slot, null);
            this.contracts.set(slot, null);
            this.offerSkins.set(slot, -1);
            this.sync();
            return true;
        }
        return false;
    }

    private void sync() {
        this.method_5431();
        if (this.field_11863 instanceof class_3218 serverWorld) {
            serverWorld.method_14178().method_14128(this.field_11867);
            class_2622 packet = this.toUpdatePacket();
            for (class_3222 player : serverWorld.method_18456()) {
                // 4096 is 64 squared, so the packet also goes straight to players within 64 blocks
                // of the block's center.
                if (player.method_5649(this.field_11867.method_10263() + 0.5, this.field_11867.method_10264() + 0.5, this.field_11867.method_10260() + 0.5) <= 4096.0) {
                    player.field_13987.method_14364(packet);
                }
            }
        }
    }

    @Nullable
    public class_2622 toUpdatePacket() {
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        // The update tag carries the full saved data, so clients receive offers, contracts and
        // skins.
        return this.method_38244(registries);
    }

    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11007(nbt, registries);
        nbt.method_25927("BoardId", this.boardId);
        nbt.method_10556("OffersInitialized", this.offersInitialized);
        nbt.method_10544("ContractGeneration", this.contractGeneration);
        nbt.method_10544("LastRefreshTime", this.lastRefreshTime);

        class_2499 list = new class_2499();
        // An empty string keeps each list entry at its slot's position when the slot has no offer.
        for (class_2960 offer : this.offers) list.add(class_2519.method_23256(offer == null ? "" : offer.toString()));
        nbt.method_10566("Offers", list);

        class_2499 contractList = new class_2499();
        for (int slot = 0; slot < this.contracts.size(); slot++) {
            QuestBoardContract contract = this.contracts.get(slot);
            if (contract == null) continue;
            class_2487 contractNbt = contract.toNbt();
            // The slot number is stored because empty slots are skipped, so list positions no
            // longer match slots.
            contractNbt.method_10569("Slot", slot);
            contractList.add(contractNbt);
        }
        nbt.method_10566("Contracts", contractList);
        nbt.method_10572("OfferSkins", this.offerSkins);
    }

    @Override
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11014(nbt, registries);
        // A save without BoardId gets a new random id, and therefore separate reputation.
        this.boardId = nbt.method_25928("BoardId") ? nbt.method_25926("BoardId") : UUID.randomUUID();
        this.contractGeneration = nbt.method_10537("ContractGeneration");
        // An older LastRefreshDay value is turned into ticks at 24000 per day; for example, day 3
        // becomes 72000.
        this.lastRefreshTime = nbt.method_10545("LastRefreshTime")
                ? nbt.method_10537("LastRefreshTime")
                : nbt.method_10545("LastRefreshDay") ? nbt.method_10537("LastRefreshDay") * 24000L : -1L;
        // Without the flag, a save counts as initialized if it has an Offers list at all.
        this.offersInitialized = nbt.method_10545("OffersInitialized") ? nbt.method_10577("OffersInitialized") : nbt.method_10545("Offers");
        // Clearing first means slots missing from the tag load as empty.
        Collections.fill(this.offers, null);
        Collections.fill(this.contracts, null);
        Collections.fill(this.offerSkins, -1);

        // 8 is the string tag type.
        class_2499 list = nbt.method_10554("Offers", 8);
        for (int i = 0; i < Math.min(OFFER_SLOT_COUNT, list.size()); i++) {
            String serializedOffer = list.method_10608(i);
            // Blank entries are the empty slots written by method_11007.
            if (serializedOffer.isBlank()) continue;
            class_2960 id = class_2960.method_12829(serializedOffer);
            // Strings that do not parse as an id leave the slot empty.
            if (id != null) this.offers.set(i, id);
        }

        // 10 is the compound tag type.
        class_2499 contractList = nbt.method_10554("Contracts", 10);
        for (int i = 0; i < contractList.size(); i++) {
            class_2487 contractNbt = contractList.method_10602(i);
            int slot = contractNbt.method_10550("Slot");
            QuestBoardContract contract = QuestBoardContract.fromNbt(contractNbt);
            // Contracts with an out-of-range slot, or that fail to read, are dropped.
            if (slot < 0 || slot >= OFFER_SLOT_COUNT || contract == null) continue;

            this.contracts.set(slot, contract);
            // The contract's own quest id overrides whatever the Offers list held for that slot.
            this.offers.set(slot, contract.questId());
            // Each loaded contract is registered with the kill-quest manager.
            QuestBoardKillQuestManager.INSTANCE.register(contract);
        }

        int[] savedSkins = nbt.method_10561("OfferSkins");
        for (int i = 0; i < Math.min(OFFER_SLOT_COUNT, savedSkins.length); i++) {
            // Out-of-range saved skins stay -1 and are redrawn by ensureOfferSkins or covered by
            // the fallback in getOfferSkin.
            if (savedSkins[i] >= 0 && savedSkins[i] < OFFER_SKIN_COUNT) {
                this.offerSkins.set(i, savedSkins[i]);
            }
        }
    }

    @Nullable
    @Override
    public class_2596 method_38235() {
        // Gives the same packet that sync sends.
        return this.toUpdatePacket();
    }
}
