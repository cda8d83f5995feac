// Stand-in for Tails: com.akashiro.tails.common.data.PartInfo, as the mod uses it. Not the real class.
package com.akashiro.tails.common.data;

public class PartInfo {
}
