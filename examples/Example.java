/*
 * Walks through the persistence layer end to end on an in-memory H2 database: it opens the
 * database with ServerApp.openDatabase and takes on-demand SrcAgentDao and VolumeDao instances. It
 * stores agent a1 and then source database s1, which names a1 and carries AWS credentials that
 * were encrypted before they were set. It reads both back and prints their fields, the secrets as
 * the DAO returns them, and how many sources the agent holds. It then stores volume v1 under s1
 * with two snapshots and lists the snapshots found by parent id. Each row is added after the row
 * its id points at.
 */
import com.valnetra.server.ServerApp;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.model.AWSParameters;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.services.EncryptionService;
import org.jdbi.v3.core.Jdbi;

import java.sql.Timestamp;

/**
 * Registers an agent with one source database, then a volume with two snapshots, on an in-memory
 * H2 database, and prints what the DAOs read back.
 */
public class Example {
    public static void main(String[] args) {
        Jdbi jdbi = ServerApp.openDatabase("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        SrcAgentDao agents = jdbi.onDemand(SrcAgentDao.class);
        VolumeDao volumes = jdbi.onDemand(VolumeDao.class);

        // The agent gets empty OS and properties beans, which are stored as JSON text {}.
        agents.addAgent(new GiAgent("a1", "db-host", 7070, "https", new AgentOS(), "", "agent one", null, null,
                new AgentProperties()));
        // The password is passed plain; this model keeps secrets unencrypted and leaves encrypting
        // the columns to the DAO.
        SourceDatabase source = new SourceDatabase("s1", "a1", "sales", null, "19c", "system", "Secret#1", null,
                null, null, null, 1521, "SALES", "oracle", "SALES", "/u01/app", null, "/backup", false, "LIVE", 2,
                false, false, false, null, false);
        AWSParameters aws = new AWSParameters();
        // Secrets inside the JSON parameters are stored as the caller encrypts them.
        aws.setCredentialsAccessKeyId(EncryptionService.encryptDbValueWithBackwardCompatibility("AKIAEXAMPLE"));
        aws.setCredentialsSecretAccessKey(EncryptionService.encryptDbValueWithBackwardCompatibility("aws-secret"));
        source.setAwsParameters(aws);
        agents.addSourceDatabase(source);

        // The agent is read back after the source is added, so its source list can include s1.
        GiAgent agent = agents.getAgent("a1");
        System.out.println("Agent " + agent.getId() + " " + agent.getName() + " at " + agent.getHost() + ":" + agent.getPort());
        SourceDatabase stored = agents.getSourceDatabase("s1");
        System.out.println("  source " + stored.getId() + " " + stored.getName() + ", password " + stored.getDbPassword()
                + ", AWS key " + stored.getAwsParameters().getCredentialsAccessKeyId()
                + ", AWS secret " + stored.getAwsParameters().getCredentialsSecretAccessKey()
                + " (sources of the agent: " + agent.getSourceDatabases().size() + ")");

        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The volume's parent id is the source s1, its snapshot interval is 60 and its dbSize is
        // -1.
        Volume volume = new Volume("v1", "s1", "GI_LIVE", "sales-gi", null, now, "/src/sales", "/gi/sales", 60,
                null, null, null, 0, null, null, false, -1, null, false);
        // createdAt is not a constructor parameter, so it is set separately before the insert.
        volume.setCreatedAt(now);
        volumes.addVolume(volume);
        for (int i = 1; i <= 2; i++) {
            Snapshot snapshot = new Snapshot("snap" + i, "v1", "snapshot " + i, null, "/gi/sales/snap" + i);
            // Snapshot i is stamped i seconds after now, so snap1 is 1000 ms and snap2 is 2000 ms
            // later and the two times differ.
            snapshot.setCreatedAt(new Timestamp(now.getTime() + i * 1000L));
            volumes.addSnapshot(snapshot);
        }
        System.out.println("Volume " + volume.getId() + " " + volumes.getVolume("v1").getName() + " snapshots:");
        for (Snapshot snapshot : volumes.getSnapshotsByParentId("v1")) {
            System.out.println("  " + snapshot.getId() + " " + snapshot.getName() + " created " + snapshot.getCreatedAt());
        }
    }
}
