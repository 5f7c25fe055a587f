/*
 * Stand-in for the core plugin's addon base class: the host hands an addon its context, then
 * enables it.
 */
package de.galvedor.api;

public abstract class AwdAddon {

    private AddonContext context;

    /** Called by the host once, before onEnable. */
    public final void init(AddonContext context) {
        this.context = context;
    }

    protected final AddonContext ctx() {
        return context;
    }

    public abstract void onEnable();
}
