/*
 * GeckoLib renderer that draws the Myoboku toad at 6.1 times model scale with a large shadow.
 */
package com.galdetra.client;

import com.galdetra.MyobokuToadEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class MyobokuToadRenderer extends GeoEntityRenderer<MyobokuToadEntity> {
    public MyobokuToadRenderer(EntityRendererProvider.Context context) {
        super(context, new MyobokuToadModel());
        withScale(6.1F);
        // Sets the shadow radius inherited from EntityRenderer to 5.5 blocks, matching the
        // enlarged model.
        f_114477_ = 5.5F;
    }
}
