// Stand-in for Tails: com.akashiro.tails.common.network.TailsNetwork, as the mod uses it. Not the real class.
package com.akashiro.tails.common.network;

public class TailsNetwork {
}
