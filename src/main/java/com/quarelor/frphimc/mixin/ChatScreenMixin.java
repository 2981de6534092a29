/*
 * Hooks the start of sendMessage in class_408 and hands each chat string to
 * FrphiManager.INSTANCE.onPlayerChat before the original method runs.
 */
package com.quarelor.frphimc.mixin;

import com.quarelor.frphimc.client.FrphiManager;

import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 在聊天栏发出消息前，把文字推给联机房间。
 */
@Mixin(class_408.class)
public abstract class ChatScreenMixin {

    @Inject(method = "method_44056", at = @At("HEAD"))
    private void frphimc_forwardChat(String chatText, boolean addToHistory, CallbackInfoReturnable<Boolean> cir) {
        // The callback is never cancelled, so the normal send still goes ahead.
        FrphiManager.INSTANCE.onPlayerChat(chatText);
    }
}
