/*
 * Hooks the end of class_355.render and passes that instance, the draw context and the scaled
 * window width to FrphiManager.INSTANCE.renderPlayerOverlay.
 */
package com.quarelor.frphimc.mixin;

import com.quarelor.frphimc.client.FrphiManager;

import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_332;
import net.minecraft.class_355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在 Tab 玩家列表上追加绘制 FrphiMC 房间信息。
 * 放在 PlayerListHud.render 的 TAIL 注入：不改原逻辑，只在最后画一层额外信息。
 */
@Mixin(class_355.class)
public abstract class PlayerListHudMixin {

    @Inject(method = "method_1919", at = @At("TAIL"))
    private void frphimc_appendPlayers(class_332 context, int scaledWindowWidth, class_269 scoreboard,
            class_266 objective, CallbackInfo ci) {
        // The cast through Object lets this compile, because the mixin class is not declared as
        // class_355; at runtime, this is the target instance. Scoreboard and objective are not
        // used.
        FrphiManager.INSTANCE.renderPlayerOverlay((class_355) (Object) this, context, scaledWindowWidth);
    }
}
