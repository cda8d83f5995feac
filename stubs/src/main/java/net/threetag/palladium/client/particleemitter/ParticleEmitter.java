// Stand-in for the Palladium mod: net.threetag.palladium.client.particleemitter.ParticleEmitter, as the mod uses it. Not the real class.
package net.threetag.palladium.client.particleemitter;

public class ParticleEmitter {
}
