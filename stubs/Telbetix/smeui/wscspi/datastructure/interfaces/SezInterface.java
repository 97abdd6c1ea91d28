// Stand-in for the connector host's interface (the host program that loads the plug-in): the host's session.
package Telbetix.smeui.wscspi.datastructure.interfaces;

public interface SezInterface {
}
