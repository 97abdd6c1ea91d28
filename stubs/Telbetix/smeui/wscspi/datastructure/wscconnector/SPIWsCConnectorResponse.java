// Stand-in for the connector host's interface (the host program that loads the plug-in): the answer of invoke.
package Telbetix.smeui.wscspi.datastructure.wscconnector;

import java.util.ArrayList;
import java.util.HashMap;

public class SPIWsCConnectorResponse {

    private ArrayList<HashMap<String, String>> dataTable;

    public void setDataTable(ArrayList<HashMap<String, String>> aDataTable) {
        dataTable = aDataTable;
    }

    public ArrayList<HashMap<String, String>> getDataTable() {
        return dataTable;
    }
}
