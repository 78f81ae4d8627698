// Stand-in for the host's agent inventory: counts of agents and distribution servers (DS) read from
// SERVER_HOME/conf/agent_inventory.conf at each call.
package com.adventnet.sym.server.wintre;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class DCWintreRequiredValues extends WintreRequiredValues {

    /** The inventory file's keys. */
    public static class Inventory {
        /** DS ids, comma separated. */
        public String dsIds = "";
        /** Agents that reach this server directly. */
        public int directAgentCount;
        /** Agents that reach it through a DS. */
        public int dsAgentCount;
    }

    public static FileX getInventoryFile() {
        return FolderX.SERVER_HOME().cd("conf").file("agent_inventory.conf");
    }

    /** Reads the inventory now; a missing file throws FileNotFoundException, a negative count IllegalArgumentException. */
    public static Inventory readInventory() throws Exception {
        Inventory inventory = getInventoryFile().requiresExist().readAsProperties().map(new Inventory());
        if (inventory.directAgentCount < 0 || inventory.dsAgentCount < 0) {
            throw new IllegalArgumentException("Negative agent count in " + getInventoryFile());
        }
        return inventory;
    }

    @Override
    public int getAllAgentCount() throws Exception {
        Inventory inventory = readInventory();
        return inventory.directAgentCount + inventory.dsAgentCount;
    }

    @Override
    protected int getDSCount() throws Exception {
        return getDistributionServerIds().size();
    }

    @Override
    protected int getDirectCommunicationCount() throws Exception {
        return readInventory().directAgentCount;
    }

    @Override
    protected int getAgentCommunicationCountThroughDS() throws Exception {
        return readInventory().dsAgentCount;
    }

    @Override
    protected Set<Long> getDistributionServerIds() throws Exception {
        return Arrays.stream(readInventory().dsIds.split(","))
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .map(Long::valueOf)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
