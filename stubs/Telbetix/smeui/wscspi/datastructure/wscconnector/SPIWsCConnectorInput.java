// Stand-in for the connector host's interface (the host program that loads the plug-in): the input given to invoke.
package Telbetix.smeui.wscspi.datastructure.wscconnector;

import java.util.HashMap;

public class SPIWsCConnectorInput {

    private HashMap<String, String> data = new HashMap<String, String>();

    public void addData(String aKey, String aValue) {
        data.put(aKey, aValue);
    }

    public String getData(String aKey) {
        return data.get(aKey);
    }
}
