package com.renbeto.framework.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renbeto.framework.agent.log.LogAgent;
import com.renbeto.framework.utils.IpUtils;
import com.renbeto.framework.utils.PropertiesReader;
import com.renbeto.framework.zk.utils.ZkUtils;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import static org.junit.Assert.fail;

/**
 * An in-process ZooKeeper server on the address that the test class path's zkConfig names, and the
 * agent of a webapp <tmp>/shop whose config-center data file a test rewrites while the agent runs.
 */
public class AgentTestSupport {
    /** Where LogSend sends while the config center names no MQ settings. */
    private static final String LOG_TOPIC = "/meta_urFrameUcar/framework_log_agent";
    private static final String SERVERS = PropertiesReader.getProperties("zkConfig").getProperty("servers");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final File logFolder;
    private final File dataFile;
    private final Properties sources = new Properties();

    public static void startZooKeeper() throws Exception {
        File dataDir = Files.createTempDirectory("zookeeper").toFile();
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(Integer.parseInt(SERVERS.substring(SERVERS.indexOf(':') + 1)), 100);
        factory.startup(new ZooKeeperServer(dataDir, dataDir, 2000));
    }

    /**
     * Starts ZooKeeper and, as LogAgent.logAgentInit(deployPath) starts it, the agent of a webapp
     * whose app.log holds the given lines and whose config center holds the given name, value pairs
     * beside the ZooKeeper settings, the log folder and a send time threshold long enough that
     * batches go by count.
     */
    public static AgentTestSupport startAgent(String appLog, String... sources) throws Exception {
        startZooKeeper();
        AgentTestSupport webapp = new AgentTestSupport(Files.createTempDirectory("webapps").toFile());
        webapp.set("zk.default.servers", SERVERS, "zk.default.prefix", "/test", "shop.logagent.logfile.path",
                webapp.logFolder.getPath(), "shop.logAgent.sendtime.threshold", "600000");
        webapp.set(sources);
        webapp.appendLog("app.log", appLog);
        LogAgent.logAgentInit(new File(webapp.logFolder.getParentFile(), "shop").getPath());
        return webapp;
    }

    private AgentTestSupport(File root) throws Exception {
        logFolder = new File(root, "logs");
        logFolder.mkdirs();
        File classes = new File(root, "shop/WEB-INF/classes");
        classes.mkdirs();
        dataFile = new File(classes, "conf_center_data.properties");
        Files.write(new File(classes, "conf_center.properties").toPath(),
                ("confcenter.data.file=" + dataFile.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Sets config-center sources, name then value, and writes the data file in one move. */
    public void set(String... nameValues) throws Exception {
        for (int i = 0; i < nameValues.length; i += 2) {
            sources.setProperty(nameValues[i], nameValues[i + 1]);
        }
        File next = new File(dataFile.getPath() + ".next");
        try (Writer writer = Files.newBufferedWriter(next.toPath())) {
            sources.store(writer, null);
        }
        Files.move(next.toPath(), dataFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    public void appendLog(String fileName, String text) throws Exception {
        Files.write(new File(logFolder, fileName).toPath(), text.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The agent's node of the log folder. */
    public String folderNode() {
        return "/test/logAgent/" + IpUtils.getLocalIp() + "_shop/" + logFolder.getPath().substring(1).replace('/', '.');
    }

    public long offset(String logFileName) throws Exception {
        return JSON.readTree(zooKeeper().getData(folderNode() + "/" + logFileName, false, null)).get("offset").asLong();
    }

    /** The trimmed records of the first message sent that holds the record. */
    public static List<String> messageWith(String record) throws Exception {
        List<String> nodes = zooKeeper().exists(LOG_TOPIC, false) == null ? new ArrayList<>() : zooKeeper().getChildren(LOG_TOPIC, false);
        Collections.sort(nodes);
        for (String node : nodes) {
            List<String> records = new ArrayList<>();
            for (JsonNode sent : JSON.readTree(zooKeeper().getData(LOG_TOPIC + "/" + node, false, null)).at("/logDataContent/logDataList")) {
                records.add(sent.get("logData").asText().trim());
            }
            if (records.contains(record)) {
                return records;
            }
        }
        return null;
    }

    public static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(1000)) {
            if (condition.call()) {
                return;
            }
        }
        fail("not within " + seconds + " s: " + what);
    }

    public static ZooKeeper zooKeeper() {
        return ZkUtils.ZK_SESSION_MANAGER.getZooKeeper();
    }
}
