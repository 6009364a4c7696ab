/*
 * Builds the binary ObjectBox schema for three entities, IssueExtra, OwnedIssue and User, and
 * hands it to a BoxStoreBuilder together with their EntityInfo singletons. builder() calls
 * createModelBytes(), which sets the model-wide last ids, runs one define method per entity and
 * then serializes the result with ModelBuilder.build(). Each entity, property and index carries a
 * pair of a small id and a long uid. These pairs and the User_ metadata class must agree with each
 * other and stay fixed, since they identify the stored schema.
 */
package com.pelnenex.gongchengshibaodian.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class ObjectBoxModel {
    private static void defineIssueExtraEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder builder = modelBuilder.entity("IssueExtra");
        // IssueExtra is entity 2. lastPropertyId repeats the id/uid pair of its highest property,
        // lastPageRead (3), so a new property would take id 4 and this call would have to change
        // with it.
        builder.id(2, 1306862783715595149L).lastPropertyId(3, 2387719312931736886L);
        builder.flags(1);
        // The type codes agree with User_: 6 for the long id, 9 for strings and 5 for ints. Flag 1
        // sits only on each entity's id property.
        builder.property("id", 6).id(1, 591722271263135800L).flags(1);
        // Flag 2048 always comes with an indexId, so issueId is indexed. Its index number 2 sits
        // between OwnedIssue.userId's index 1 and User.userId's index 3.
        builder.property("issueId", 9).id(2, 8171751356172767390L).flags(2048).indexId(2, 8104052066743311278L);
        builder.property("lastPageRead", 5).id(3, 2387719312931736886L);
        builder.entityDone();
    }

    private static void defineOwnedIssueEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder builder = modelBuilder.entity("OwnedIssue");
        builder.id(1, 5121655825766996295L).lastPropertyId(4, 7305963387105942731L);
        builder.flags(1);
        builder.property("id", 6).id(1, 3812209010857724585L).flags(1);
        builder.property("issueId", 9).id(2, 2998502063223753384L);
        builder.property("userId", 9).id(3, 5387330628886299854L).flags(2048).indexId(1, 3523845327295969927L);
        // hidden is the fourth and last property, which is why lastPropertyId above is (4, ...)
        // with the same uid.
        builder.property("hidden", 1).id(4, 7305963387105942731L).flags(4);
        builder.entityDone();
    }

    /**
     * Registers the EntityInfo singletons for the same three entities the model bytes describe.
     * The caller still builds the store from the returned builder.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(createModelBytes());
        builder.entity(IssueExtra_.__INSTANCE);
        builder.entity(OwnedIssue_.__INSTANCE);
        builder.entity(User_.__INSTANCE);
        return builder;
    }

    private static byte[] createModelBytes() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // These are model-wide high-water marks. Entity 3 is User and index 3 is User.userId's
        // index, each with the same uid as in its define method. No relations are defined, hence
        // 0.
        modelBuilder.lastEntityId(3, 6975099213650489067L);
        modelBuilder.lastIndexId(3, 8608220132889093272L);
        modelBuilder.lastRelationId(0, 0L);
        defineIssueExtraEntity(modelBuilder);
        defineOwnedIssueEntity(modelBuilder);
        defineUserEntity(modelBuilder);
        return modelBuilder.build();
    }

    private static void defineUserEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder builder = modelBuilder.entity("User");
        // Entity id 3 matches User_.__ENTITY_ID. lastPropertyId 12 is userId, the twelfth property
        // defined below.
        builder.id(3, 6975099213650489067L).lastPropertyId(12, 4113562245467574532L);
        builder.flags(1);
        builder.property("id", 6).id(1, 8852597120820783992L).flags(1);
        builder.property("name", 9).id(2, 6815311507854660835L);
        builder.property("nationCode", 9).id(3, 7943787154635490881L);
        builder.property("mobile", 9).id(4, 1293785110738231175L);
        builder.property("avatarVersion", 5).id(5, 7887528199737853063L);
        builder.property("coin", 5).id(6, 5667787946742938025L);
        builder.property("college", 9).id(7, 382264791430516641L);
        builder.property("organization", 9).id(8, 8104994044212031016L);
        builder.property("profession", 9).id(9, 5705142359770959679L);
        builder.property("orgCode", 9).id(10, 8540845149356502271L);
        builder.property("role", 9).id(11, 5390588427659827036L);
        builder.property("userId", 9).id(12, 4113562245467574532L).flags(2048).indexId(3, 8608220132889093272L);
        builder.entityDone();
    }
}
