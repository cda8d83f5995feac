// Stand-in for Tails: com.akashiro.tails.Tails, as the mod uses it. Not the real class.
package com.akashiro.tails;

public class Tails {
}
