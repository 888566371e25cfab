/*
 * Describes a channel key device through four capability checks and one channel listener, which
 * receives absolute, previous and next selections.
 */
package app.base;

public interface KeyDevice {
    public boolean isInfinite();
    public boolean isSequential();
    public boolean isAvailable();
    public boolean isManufacturerMatch();

    public interface ChannelKeyListener {
        void selectChannel(KeyDevice device, int channel);

        void selectPrevious();

        void selectNext();

        void onChannelSelectorAttached();

        void onChannelSelectorDetached();
    }

    public void registerChannelKeyListener(ChannelKeyListener listener);
}
