/*
 * Checks VolumeDao for volumes, snapshots, VDBs, advanced parameters and VDB masking info, using
 * the same shared database support as the source tests. Each test builds rows with inherited
 * helpers such as volume, snapshot, vdb, grant and at, then checks what the DAO reads back,
 * including ordering, partial updates and deletes that cascade only to matching grant rows. Some
 * tests set up parent chains where a volume's parent is a snapshot, to check tree walks upward and
 * downward. Other tests add agents and sources to check GI size accounting against mirror status,
 * or grant rows to check role, user and share visibility.
 */
package com.valnetra.server.dao;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.VdbStatus;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.VdbMaskingInfo;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.response.VdbWithStatusResponse;
import org.jdbi.v3.core.statement.UnableToExecuteStatementException;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The expected values rely on the fixtures: volume names are name plus the id, source paths are
 * /src/ or /snap/ plus the id, and a snapshot's last argument gives its creation minute through
 * at.
 */
class VolumeDaoTest extends DaoTestSupport {

    @Test
    void addAndUpdateVolumeWithItsSnapshotSchedule() {
        Volume volume = volume("v1", "s1", "GI_LIVE");
        ObjectNode schedule = ServerApp.getObjectMapper().createObjectNode().put("every", "1h");
        volume.setRefreshSchedule(schedule);
        assertEquals(1, volumes.addVolume(volume));
        Volume stored = volumes.getVolume("v1");
        assertEquals(schedule, stored.getRefreshSchedule());
        // A new volume reads back -1 for its db size, and at(0) as its creation time.
        assertEquals(-1, stored.getDbSize());
        assertEquals(at(0), stored.getCreatedAt());

        // The same ObjectNode is changed after the first insert, so the update must write the new
        // schedule and the stored copy must not follow the object.
        schedule.put("every", "2h");
        volume.setName("renamed");
        volume.setLastDbSid("ORCL");
        volume.setLastDbPort(1522);
        volume.setMasked(true);
        volume.setEncryptionEnabled(true);
        volume.setEndActivationTime(99);
        // The update writes name, schedule, last SID and port, the masked and encryption flags,
        // and the end activation time.
        assertEquals(1, volumes.updateVolume(volume));
        stored = volumes.getVolume("v1");
        assertEquals("renamed", stored.getName());
        assertEquals("2h", stored.getRefreshSchedule().get("every").asText());
        assertEquals("ORCL", stored.getLastDbSid());
        assertEquals(1522, stored.getLastDbPort());
        assertTrue(stored.isMasked() && stored.isEncryptionEnabled());
        assertEquals(99, stored.getEndActivationTime());
    }

    @Test
    void updateOnePartOfAVolume() {
        volumes.addVolume(volume("v1", "s1", "GI_LIVE"));
        // This writes the size and the error text together, and each partial update below touches
        // only its own column.
        volumes.updateVolumeWithDbSize("v1", 2048, "partly read");
        volumes.updateVolumeMaskedFlag("v1", true);
        volumes.updateVolumeFailedFlag("v1", true);
        // The notification object has a different parent and type and a name of its own. The
        // assertions show that only its message is written.
        Volume notification = volume("v1", null, "CLONE");
        notification.setName("not written");
        notification.setNotificationMsg("disk almost full");
        volumes.updateVolumeNotification(notification);
        volumes.updateVolumeType("v1", "GI_RMAN");
        Volume stored = volumes.getVolume("v1");
        assertEquals(2048, stored.getDbSize());
        assertEquals("partly read", stored.getDbSizeErrorDesc());
        assertTrue(stored.isMasked() && stored.isFailed());
        assertEquals("disk almost full", stored.getNotificationMsg());
        // The name is still the fixture's name v1, so the notification update did not write name.
        assertEquals("name v1", stored.getName());
        // The type comes from updateVolumeType, not from the CLONE type on the notification
        // object.
        assertEquals("GI_RMAN", stored.getType());
    }

    @Test
    void findVolumesByEachKey() {
        volumes.addVolume(volume("v1", "s1", "GI_LIVE"));
        // v2 and v3 are children of v1, giving a parent with two children.
        volumes.addVolume(volume("v2", "v1", "CLONE"));
        volumes.addVolume(volume("v3", "v1", "CLONE"));
        assertEquals(List.of("v1", "v2", "v3"), ids(volumes.getAllVolumes(), Volume::getId));
        assertEquals("s1", volumes.getVolume("v1").getParentId());
        assertNull(volumes.getVolume("missing"));
        assertEquals(List.of("v2", "v3"), ids(volumes.getVolumesByParentId("v1"), Volume::getId));
        // Both child lookups return the same two children of v1.
        assertEquals(List.of("v2", "v3"), ids(volumes.getVolumeChildren("v1"), Volume::getId));
        assertEquals("v3", volumes.getVolumeByParentIdAndName("v1", "name v3").getId());
        // The fixture's source paths are /src/ plus the id. The result is in id order and leaves
        // out v2, whose path was not requested.
        assertEquals(List.of("v1", "v3"), ids(volumes.getVolumesBySrcPaths(List.of("/src/v1", "/src/v3")), Volume::getId));
        // An unknown id in the list is skipped without an error.
        assertEquals(List.of("v2"), ids(volumes.getVolumesByIds(List.of("v2", "none")), Volume::getId));
    }

    @Test
    void walkAVolumeTreeUpThroughSnapshotsAndDownByDepth() {
        // The chain runs volume, snapshot, clone, snapshot, VDB. The ids zz, mm, aa reverse the
        // tree order, so a correct answer cannot come from sorting.
        volumes.addVolume(volume("zz-root", "s1", "GI_LIVE"));
        volumes.addSnapshot(snapshot("s-root", "zz-root", 1));
        volumes.addVolume(volume("mm-clone", "s-root", "CLONE"));
        volumes.addSnapshot(snapshot("s-mm", "mm-clone", 2));
        volumes.addVolume(volume("aa-clone2", "s-mm", "VDB"));
        for (String id : List.of("aa-clone2", "mm-clone", "zz-root")) {
            // Every node of the chain, including the top itself, climbs through its snapshot
            // parents to zz-root.
            assertEquals("zz-root", volumes.getTopVolume(id).getId());
        }
        // An unknown id yields null.
        assertNull(volumes.getTopVolume("missing"));

        // The grandchild is inserted before its parent and the root comes last, so the walk cannot
        // lean on insertion order.
        volumes.addVolume(volume("grandchild", "child-1", "CLONE"));
        volumes.addVolume(volume("child-1", "root", "CLONE"));
        volumes.addVolume(volume("child-2", "root", "CLONE"));
        volumes.addVolume(volume("root", null, "GI_LIVE"));
        // The subtree holds the two direct children first, then the grandchild, as the next two
        // checks expect.
        List<String> subtree = volumes.getChildrenVolumes("root").stream().map(Volume::getId).collect(Collectors.toList());
        // Children at the same depth may come in any order, so that slice is sorted before
        // comparing.
        assertEquals(List.of("child-1", "child-2"), subtree.subList(0, 2).stream().sorted().toList());
        assertEquals(List.of("grandchild"), subtree.subList(2, 3));
    }

    @Test
    void giSizeAccountingCountsPositiveGiSizesOfUnmirroredSources() {
        agents.addAgent(agent("a1", "h1", 1));
        agents.addSourceDatabase(source("s1", "a1"));
        agents.addSourceDatabase(source("s2", "a1"));
        agents.addSourceDatabase(source("s3", "a1"));
        agents.updateSourceDatabaseMirrorStatus("s2", "MIRRORED");
        agents.updateSourceDatabaseMirrorStatus("s3", "");
        // Total 157 is g1 100, plus g2 50, plus g6 7 under s3, whose empty mirror status counts as
        // not mirrored. It leaves out g3 with -2, g4 with 0, both clones and g5 under the mirrored
        // s2.
        String[][] rows = {{"g1", "s1", "GI_LIVE", "100"}, {"g2", "s1", "MYSQL_GI_XTRA_BACKUP", "50"},
                {"g3", "s1", "GI_RMAN", "-2"}, {"g4", "s1", "GI_LIVE", "0"}, {"c1", "s1", "CLONE", "1000"},
                {"g5", "s2", "GI_LIVE", "500"}, {"g6", "s3", "GI_RAC", "7"}, {"c2", "s1", "CLONE", "-2"}};
        for (String[] row : rows) {
            volumes.addVolume(volume(row[0], row[1], row[2]));
            // Each size is set after the insert, with a null error text.
            volumes.updateVolumeWithDbSize(row[0], Long.parseLong(row[3]), null);
        }
        assertEquals(157, volumes.getTotalGiDbSizes());
        // g3 is a GI volume with size -2, and its name is returned.
        assertEquals("name g3", volumes.findForbiddenGiVolume("g3"));
        assertNull(volumes.findForbiddenGiVolume("g1"));
        // c2 also has -2 but is a clone, so it is not reported; g1 with a positive size is not
        // reported either.
        assertNull(volumes.findForbiddenGiVolume("c2"));
    }

    @Test
    void volumesGrantedToARoleToAUserAndSharedWithAUser() {
        volumes.addVolume(volume("v1", "s1", "GI_LIVE"));
        volumes.addVolume(volume("v2", "s1", "GI_LIVE"));
        volumes.addVolume(volume("v3", "s1", "GI_LIVE"));
        // v2 is reached only through shares of its snapshots, not through a volume grant.
        volumes.addSnapshot(snapshot("sn2", "v2", 1));
        volumes.addSnapshot(snapshot("sn2b", "v2", 2));
        grant("roles_volumes", "r1", "v1");
        grant("roles_volumes", "r2", "v1");
        grant("roles_volumes", "r2", "v3");
        grant("roles_shares", "r1", "sn2");
        grant("roles_shares", "r2", "sn2b");
        addUserToRole("u1", "r1");
        // u1 belongs to both roles, so grants reach it twice through v1.
        addUserToRole("u1", "r2");
        assertEquals(List.of("v1"), ids(volumes.getVolumesByRoleId("r1"), Volume::getId));
        // v1 appears once although both roles grant it.
        assertEquals(List.of("v1", "v3"), ids(volumes.getVolumesByUserId("u1"), Volume::getId));
        // Both shared snapshots belong to v2, which is listed once.
        assertEquals(List.of("v2"), ids(volumes.getSharedVolumesByUserId("u1"), Volume::getId));
        // A user with no roles sees nothing.
        assertTrue(volumes.getVolumesByUserId("u2").isEmpty());
    }

    @Test
    void deletingVolumesRemovesOnlyTheirGrants() {
        volumes.addVolume(volume("v1", "s1", "GI_LIVE"));
        volumes.addVolume(volume("v2", "s1", "GI_LIVE"));
        grant("roles_volumes", "r1", "v1");
        grant("roles_volumes", "r1", "v2");
        // The roles_shares row reuses the id v1 to show that a volume delete does not touch share
        // rows.
        grant("roles_shares", "r1", "v1");
        assertEquals(1, volumes.deleteVolume("v1"));
        assertEquals(List.of("v2"), ids(volumes.getAllVolumes(), Volume::getId));
        assertEquals(List.of("v2"), grantedIds("roles_volumes"));
        assertEquals(List.of("v1"), grantedIds("roles_shares"));
        // The count 1 is v2, the only volume left.
        assertEquals(1, volumes.deleteAllVolumes());
        assertTrue(grantedIds("roles_volumes").isEmpty());
    }

    @Test
    void addSnapshotAndReadItBack() {
        // The fixture sets the parent, a source path of /snap/ plus the id, and a creation time of
        // at(1).
        Snapshot snapshot = snapshot("sn1", "v1", 1);
        snapshot.setMasked(true);
        snapshot.setMirrorStatus("MIRRORED");
        assertEquals(1, volumes.addSnapshot(snapshot));
        volumes.addSnapshot(snapshot("sn2", "v2", 2));
        Snapshot stored = volumes.getSnapshot("sn1");
        assertEquals("v1", stored.getParentId());
        assertEquals("/snap/sn1", stored.getSourcePath());
        assertEquals(at(1), stored.getCreatedAt());
        assertTrue(stored.isMasked());
        assertEquals("MIRRORED", stored.getMirrorStatus());
        assertEquals(List.of("sn1", "sn2"), ids(volumes.getAllSnapshots(), Snapshot::getId));
    }

    @Test
    void aParentsSnapshotsInEachOrderAndSelection() {
        // Four snapshots of v1 are made one minute apart, so creation order matches the numbers in
        // their ids.
        for (int minute = 1; minute <= 4; minute++) {
            volumes.addSnapshot(snapshot("sn" + minute, "v1", minute));
        }
        volumes.addSnapshot(snapshot("other", "v2", 9));
        grant("roles_shares", "r1", "sn2");
        // A share row whose role id has no matching role shows that the shared flag ignores share
        // rows without a real role.
        sql("INSERT INTO roles_shares (role_id, snapshot_id) VALUES ('no-such-role', 'sn3')");

        // The plain parent lookup returns oldest first, and the shared-info lookup below returns
        // newest first.
        assertEquals(List.of("sn1", "sn2", "sn3", "sn4"),
                volumes.getSnapshotsByParentId("v1").stream().map(Snapshot::getId).toList());
        List<Snapshot> newestFirst = volumes.getSnapshotsByParentIdWithSharedInfo("v1");
        // Only sn2 is shared through an existing role, so sn3 stays false despite its share row.
        assertEquals(List.of("sn4:false", "sn3:false", "sn2:true", "sn1:false"),
                newestFirst.stream().map(s -> s.getId() + ":" + s.isShared()).toList());
        assertEquals("sn4", volumes.getLatestSnapshotByParentId("v1").getId());
        // A parent with no snapshots yields null, not an exception.
        assertNull(volumes.getLatestSnapshotByParentId("v3"));
        assertEquals(4, volumes.getSnapshotsCountByParentId("v1"));
        // The time at(2) excludes sn1 and sn2, the latter created at that very minute, and the id
        // sn3 excludes sn3, leaving sn4.
        assertEquals(List.of("sn4"), volumes.getSnapshotsByParentIdAndAfterGivenTime("v1", "sn3", at(2))
                .stream().map(Snapshot::getId).toList());
        assertEquals("sn3", volumes.getSnapshotByParentIdAndName("v1", "name sn3").getId());
        // Results come in id order, not in the order of the requested paths.
        assertEquals(List.of("other", "sn1"), ids(volumes.getSnapshotsBySrcPaths(List.of("/snap/sn1", "/snap/other")),
                Snapshot::getId));
    }

    @Test
    void snapshotMirrorStatusAndDbScanResults() {
        volumes.addSnapshot(snapshot("sn1", "v1", 1));
        volumes.addSnapshot(snapshot("sn2", "v1", 2));
        // The count 1 is the one snapshot whose status was set.
        assertEquals(1, volumes.updateSnapshotMirrorStatus("sn1", "MIRRORED"));
        assertEquals("MIRRORED", volumes.getSnapshot("sn1").getMirrorStatus());
        // The reset counts only sn1, the one row with a status.
        assertEquals(1, volumes.resetAllSnapshotMirrorStatuses());
        assertNull(volumes.getSnapshot("sn1").getMirrorStatus());
        // The scan status and its error text are stored together on sn2.
        assertEquals(1, volumes.updateSnapshotWithDbScanResults("sn2", "FAILED", "no access"));
        Snapshot scanned = volumes.getSnapshot("sn2");
        assertEquals("FAILED", scanned.getDbScanStatus());
        assertEquals("no access", scanned.getDbScanErrorDescription());
    }

    @Test
    void deletingSnapshotsRemovesOnlyTheirShares() {
        volumes.addSnapshot(snapshot("sn1", "v1", 1));
        volumes.addSnapshot(snapshot("sn2", "v1", 2));
        grant("roles_shares", "r1", "sn1");
        grant("roles_shares", "r1", "sn2");
        // The roles_volumes row reuses the id sn1, so a snapshot delete must leave it in place.
        grant("roles_volumes", "r1", "sn1");
        assertEquals(1, volumes.deleteSnapshot("sn1"));
        assertEquals(List.of("sn2"), ids(volumes.getAllSnapshots(), Snapshot::getId));
        assertEquals(List.of("sn2"), grantedIds("roles_shares"));
        assertEquals(List.of("sn1"), grantedIds("roles_volumes"));
        // The count 1 is sn2, the only snapshot left.
        assertEquals(1, volumes.deleteAllSnapshots());
        assertTrue(grantedIds("roles_shares").isEmpty());
    }

    @Test
    void addAndUpdateVdbKeepsPitrTime() {
        assertEquals(1, volumes.addVdb(vdb("d1", "v1")));
        Vdb changed = vdb("d1", "v2");
        changed.setDbPort(1600);
        // The update carries a new PITR time, but the stored value must stay the one from the
        // insert.
        changed.setPitrTime("changed");
        assertEquals(1, volumes.updateVdb(changed));
        Vdb stored = volumes.getVdb("d1");
        // The volume id and port do change, so the update writes them but not the PITR time.
        assertEquals("v2", stored.getVolumeId());
        assertEquals(1600, stored.getDbPort());
        assertEquals("2026-01-01T09:00", stored.getPitrTime());
        // The SID is the fixture's SID plus the id, here SIDd1.
        assertEquals("SIDd1", stored.getDbSid());
    }

    @Test
    void findVdbsByEachKey() {
        volumes.addVdb(vdb("d1", "v1"));
        Vdb other = vdb("d2", "v2");
        // d2 moves to home2, while d1 and d3 keep the fixture's home1.
        other.setDstDbHomeId("home2");
        volumes.addVdb(other);
        // d3's volume id names a snapshot, sn1, so the snapshot lookup finds it.
        Vdb samePort = vdb("d3", "sn1");
        samePort.setDbPort(1600);
        volumes.addVdb(samePort);
        assertEquals(List.of("d1", "d2", "d3"), ids(volumes.getAllVdbs(), Vdb::getId));
        assertEquals("v2", volumes.getVdb("d2").getVolumeId());
        assertEquals("d1", volumes.getVolumeVdb("v1").getId());
        assertEquals(List.of("d1", "d2"), ids(volumes.getVolumeVdbs(List.of("v1", "v2")), Vdb::getId));
        assertEquals(List.of("d3"), ids(volumes.getVdbBySnapshotId(List.of("sn1")), Vdb::getId));
        assertEquals(List.of("d1", "d3"), ids(volumes.getVdbsByDstDbHome("home1"), Vdb::getId));
        // Home and port must both match, and only d3 has home1 with port 1600.
        assertEquals(List.of("d3"), ids(volumes.getVdbByDstOraHomeAndDbPort("home1", 1600), Vdb::getId));
        assertEquals(List.of("d2"), ids(volumes.getVdbBySidAndDstOraHome("SIDd2", "home2"), Vdb::getId));
    }

    @Test
    void vdbVolumesWithStatusUpStoppedOrError() {
        // There are four volume types here. The GI volume must not appear, and the failed
        // DUPLICATE, which has a VDB, must still be reported as ERROR.
        volumes.addVolume(volume("up", "s1", "VDB"));
        volumes.addVolume(volume("stopped", "s1", "CLONE"));
        volumes.addVolume(volume("error", "s1", "DUPLICATE"));
        volumes.addVolume(volume("gi", "s1", "GI_LIVE"));
        volumes.updateVolumeFailedFlag("error", true);
        volumes.addVdb(vdb("d1", "up"));
        volumes.addVdb(vdb("d2", "error"));
        List<VdbWithStatusResponse> statuses = volumes.getAllVdbsWithStatus();
        // A failed volume gives ERROR even with a VDB, a volume with a VDB gives UP, and a clone
        // without one gives STOPPED.
        assertEquals(List.of("error:ERROR", "stopped:STOPPED", "up:UP"),
                statuses.stream().map(s -> s.getId() + ":" + s.getStatus()).sorted().toList());
        VdbWithStatusResponse up = statuses.stream().filter(s -> s.getStatus() == VdbStatus.UP).findFirst().get();
        // The UP entry carries its VDB's SID and the fixture port 1521.
        assertEquals("SIDd1", up.getDbSid());
        assertEquals(1521, up.getDbPort());
    }

    @Test
    void deleteAVdbAndAllVdbs() {
        volumes.addVdb(vdb("d1", "v1"));
        volumes.addVdb(vdb("d2", "v2"));
        // The count 1 is d1, and d2 stays.
        assertEquals(1, volumes.deleteVdb("d1"));
        assertEquals(List.of("d2"), ids(volumes.getAllVdbs(), Vdb::getId));
        assertEquals(1, volumes.deleteAllVdbs());
        assertTrue(volumes.getAllVdbs().isEmpty());
    }

    @Test
    void advancedParametersAreAddedUpdatedListedAndDeleted() {
        // Parameters are keyed by volume and name, and each volume's values are read separately.
        volumes.addAdvancedParameter(new VolumeAdvancedParameter("v1", "a", "1"));
        volumes.addAdvancedParameter(new VolumeAdvancedParameter("v1", "b", "2"));
        volumes.addAdvancedParameter(new VolumeAdvancedParameter("v2", "c", "3"));
        volumes.addAdvancedParameter(new VolumeAdvancedParameter("v3", "d", "4"));
        assertEquals(List.of("a=1", "b=2"), parameters("v1"));
        // Updating v1's a replaces its value and leaves b alone.
        assertEquals(1, volumes.updateAdvancedParameter(new VolumeAdvancedParameter("v1", "a", "9")));
        assertEquals(List.of("a=9", "b=2"), parameters("v1"));
        assertEquals(1, volumes.deleteAdvancedParam("v1", "a"));
        assertEquals(List.of("b=2"), parameters("v1"));
        assertEquals(1, volumes.deleteVolumeAdvancedParams("v2"));
        assertTrue(parameters("v2").isEmpty());
        // The count 2 is b under v1 and d under v3, the rows left after the deletes above.
        assertEquals(2, volumes.deleteAllAdvancedParams());
        assertTrue(parameters("v3").isEmpty());
    }

    /**
     * The pairs are sorted so that comparisons do not depend on the order rows come back in.
     */
    private List<String> parameters(String volumeId) {
        return volumes.getVolumeAdvancedParameters(volumeId).stream().map(p -> p.getName() + "=" + p.getValue())
                .sorted().toList();
    }

    @Test
    void vdbMaskingInfoIsOnePerVdb() {
        assertEquals(1, volumes.addVdbMaskingInfo(new VdbMaskingInfo("d1", "e1", "m1", "p1", "pid1", at(1))));
        volumes.addVdbMaskingInfo(new VdbMaskingInfo("d2", "e2", "m2", "p2", "pid2", at(2)));
        // A second row for d1 breaks the one-per-VDB rule and throws
        // UnableToExecuteStatementException.
        assertThrows(UnableToExecuteStatementException.class,
                () -> volumes.addVdbMaskingInfo(new VdbMaskingInfo("d1", "e9", "m9", "p9", "pid9", at(3))));
        // The update finds the row by VDB id and writes policy p5 and pid pid5, but the creation
        // time stays at(1) rather than the at(4) it carried.
        assertEquals(1, volumes.updateVdbMaskingInfo(new VdbMaskingInfo("d1", "e1", "m1", "p5", "pid5", at(4))));
        // Policy p1 no longer matches, since the update replaced it.
        assertTrue(volumes.getVdbMaskingInfoByVdbIdAndPolicyId("d1", "p1").isEmpty());
        List<VdbMaskingInfo> found = volumes.getVdbMaskingInfoByVdbIdAndPolicyId("d1", "p5");
        assertEquals("pid5", found.get(0).getPid());
        assertEquals(at(1), found.get(0).getCreatedAt());
        assertEquals(List.of("d1", "d2"), ids(volumes.getAllVdbMaskingInfo(), VdbMaskingInfo::getVdbId));
        // The count 1 is d1's row, and d2's row stays.
        assertEquals(1, volumes.deleteVdbMaskingInfo("d1"));
        assertEquals(List.of("d2"), ids(volumes.getAllVdbMaskingInfo(), VdbMaskingInfo::getVdbId));
    }
}
