// Stand-in for Mixin's CallbackInfoReturnable: a CallbackInfo carrying the return value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    /**
     * Unlike Mixin's, has no getReturnValue().
     */
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    public void setReturnValue(R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }
}
