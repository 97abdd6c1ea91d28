// Stand-in for the connector host's interface (the host program that loads the plug-in): the base class of a connector.
package Telbetix.smeui.wscspi.interaction;

import Telbetix.smeui.wscspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorResponse;

public abstract class SPIWsCConnectorAdapter {

    public abstract boolean init(SezInterface aSez, SPIWsCConnectorConf aConfiguration);

    public abstract SPIWsCConnectorResponse invoke(String aMetodo, SPIWsCConnectorInput aDataTable);

    public abstract boolean unplug();

    public abstract boolean ping();
}
