/*
 * Chooses which generated binding class wraps an inflated view, for the data binding runtime. A
 * static table turns each layout resource id into a small number from 1 to 45. getDataBinder
 * switches on that number, checks the view's tag against the tag string expected for that layout
 * and constructs the matching binding, throwing when the tag is absent or unexpected. Layouts
 * outside the table give null, and collectDependencies adds the base adapters mapper so the
 * runtime can query it as well. The multi-view, tag and BR lookups return null or 0 for every
 * input, after at most a tag check.
 */
package com.milalia.eptt.android.lib;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.binding.AppBarBinding;
import app.ui.binding.AutoCallBinding;
import app.ui.binding.ActivationBinding;
import app.ui.binding.ActivationSmallScreenBinding;
import app.ui.binding.AddContactToGroupBinding;
import app.ui.binding.ShareBinding;
import app.ui.binding.DeviceListBinding;
import app.ui.binding.CallWidgetBinding;
import app.ui.binding.IconItemBinding;
import app.ui.binding.ChannelListBinding;
import app.ui.binding.ConsentBinding;
import app.ui.binding.ContactsListBinding;
import app.ui.binding.CreateGroupBinding;
import app.ui.binding.EmailComposeBinding;
import app.ui.binding.MessageComposeBinding;
import app.ui.binding.ImmersiveImageBinding;
import app.ui.binding.GroupListBinding;
import app.ui.binding.GroupMemberBinding;
import app.ui.binding.GroupDetailsBinding;
import app.ui.binding.ImageAttachmentBinding;
import app.ui.binding.ImagePickerBinding;
import app.ui.binding.ImageSelectItemBinding;
import app.ui.binding.InCallBinding;
import app.ui.binding.InCallPartBinding;
import app.ui.binding.NewMessageCountBinding;
import app.ui.binding.GeoButtonsBinding;
import app.ui.binding.MapBinding;
import app.ui.binding.MapContextsBinding;
import app.ui.binding.MapBinding2;
import app.ui.binding.MessagesBinding;
import app.ui.binding.MessageItemBinding;
import app.ui.binding.MessageSendBinding;
import app.ui.binding.WebViewBinding;
import app.ui.binding.SurveillanceOverlayBinding;
import app.ui.binding.HeadsetScanBinding;
import app.ui.binding.FullMessageBinding;
import app.ui.binding.ImageMessageBinding;
import app.ui.binding.ReceivedMessageBinding;
import app.ui.binding.RecyclerListBinding;
import app.ui.binding.SentMessageBinding;
import app.ui.binding.SentImageMessageBinding;
import app.ui.binding.ImageSentBinding;
import app.ui.binding.SplashBinding;
import app.ui.binding.MainBinding;
import app.ui.binding.SettingsBinding;
import app.ui.binding.TextBinding;

import app.ptt.util.LogUtil;

import com.bluebirdcorp.eptt.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Binding class names often differ from layout names (about_frag is bound by SettingsBinding,
 * map_frag by MapBinding2), so the pairing must be read from the cases below, not guessed from
 * either name.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Maps R.layout ids, which are large and scattered, to dense case numbers. The capacity of 45
     * equals the number of entries put in the static block, so the array need not grow.
     */
    public static final SparseIntArray layoutIds = new SparseIntArray(45);

    static {
        // The numbers here must match the case labels in getDataBinder(); a layout with no entry
        // reads as 0 and gets no binding.
        layoutIds.put(R.layout.about_frag, 1);
        layoutIds.put(R.layout.act_frag, 2);
        layoutIds.put(R.layout.activation_frag, 3);
        layoutIds.put(R.layout.add_contact_to_group_fragment, 4);
        layoutIds.put(R.layout.attach_images, 5);
        layoutIds.put(R.layout.audio_path_widget_frag, 6);
        layoutIds.put(R.layout.call_widget_frag, 7);
        layoutIds.put(R.layout.camera_gallery_icon_view, 8);
        layoutIds.put(R.layout.channel_list_frag, 9);
        layoutIds.put(R.layout.consent_frag, 10);
        layoutIds.put(R.layout.contact_list_frag, 11);
        layoutIds.put(R.layout.conversation_item_header, 12);
        layoutIds.put(R.layout.create_group_frag, 13);
        layoutIds.put(R.layout.email_support_frag, 14);
        layoutIds.put(R.layout.fragment_message_compose, 15);
        layoutIds.put(R.layout.fragment_view_image, 16);
        layoutIds.put(R.layout.group_list_frag, 17);
        layoutIds.put(R.layout.group_member_list_item, 18);
        layoutIds.put(R.layout.group_members_fragment, 19);
        layoutIds.put(R.layout.image_attachment_view, 20);
        layoutIds.put(R.layout.image_picker, 21);
        layoutIds.put(R.layout.image_view, 22);
        layoutIds.put(R.layout.in_call_screen_fragment, 23);
        layoutIds.put(R.layout.in_call_view_list_item, 24);
        layoutIds.put(R.layout.last_seen_view, 25);
        layoutIds.put(R.layout.legal_notices, 26);
        layoutIds.put(R.layout.map_buttons_frag, 27);
        layoutIds.put(R.layout.map_configuration_frag, 28);
        layoutIds.put(R.layout.map_contexts_frag, 29);
        layoutIds.put(R.layout.map_frag, 30);
        layoutIds.put(R.layout.message_list_frag, 31);
        layoutIds.put(R.layout.message_list_row_rx, 32);
        layoutIds.put(R.layout.message_list_row_send, 33);
        layoutIds.put(R.layout.oauth_frag, 34);
        layoutIds.put(R.layout.ptt_act, 35);
        layoutIds.put(R.layout.ptt_button_setting_fragment, 36);
        layoutIds.put(R.layout.receive_image_text_view, 37);
        layoutIds.put(R.layout.receive_image_view, 38);
        layoutIds.put(R.layout.receive_message_view, 39);
        layoutIds.put(R.layout.recents_list_frag, 40);
        layoutIds.put(R.layout.send_message_view, 41);
        layoutIds.put(R.layout.sent_image_text_view, 42);
        layoutIds.put(R.layout.sent_image_view, 43);
        layoutIds.put(R.layout.splash_frag, 44);
        // Adding a layout means a new entry here with the next number, 46, and a matching case in
        // getDataBinder.
        layoutIds.put(R.layout.tab_frag, 45);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Sized for the single dependency added below.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // Returned so the runtime can also query the base adapters mapper; a new instance is
        // created on each call.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Translates the resource id to its case number; for example R.layout.map_frag yields 30,
        // which selects the MapBinding2 case.
        int localizedLayoutId = layoutIds.get(layoutId);
        // Numbering in the table starts at 1 because 0 is what a missing key returns.
        if(localizedLayoutId > 0) {
            // The tag names the layout file variant the view was inflated from. It is the only way
            // to choose between variants of one layout.
            final Object tag = view.getTag();
            if(tag == null) {
                // A mapped layout whose root view has no tag fails here before any case is tried;
                // unmapped layouts never reach this check.
                throw new RuntimeException("view must have a tag");
            }
            // Every case either returns a binding or throws, and all numbers from 1 to 45 have a
            // case, so any positive number from the table is settled inside this switch.
            switch(localizedLayoutId) {
                case  1: {
                    // Tags are compared with equals on the string literal, so a tag that is not a
                    // String, or is spelled differently, goes to the throw.
                    if("layout/about_frag_0".equals(tag)) {
                        return new SettingsBinding(component, view);
                    }
                    // The message carries the received tag, so the log shows which variant was
                    // actually inflated.
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for about_frag is invalid. Received: ", tag));
                }
                case  2: {
                    if("layout/act_frag_0".equals(tag)) {
                        return new AutoCallBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for act_frag is invalid. Received: ", tag));
                }
                case  3: {
                    // The small-port-ldpi variant is tested first. This is the only layout with a
                    // second accepted tag, and each of its two variants gets its own binding
                    // class.
                    if("layout-small-port-ldpi/activation_frag_0".equals(tag)) {
                        return new ActivationSmallScreenBinding(component, view);
                    }
                    if("layout/activation_frag_0".equals(tag)) {
                        return new ActivationBinding(component, view);
                    }
                    // Any activation_frag tag other than these two, such as one from another
                    // qualified folder, throws.
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for activation_frag is invalid. Received: ", tag));
                }
                case  4: {
                    if("layout/add_contact_to_group_fragment_0".equals(tag)) {
                        return new AddContactToGroupBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for add_contact_to_group_fragment is invalid. Received: ", tag));
                }
                case  5: {
                    if("layout/attach_images_0".equals(tag)) {
                        return new ShareBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for attach_images is invalid. Received: ", tag));
                }
                case  6: {
                    // A layout copied into a qualified resource folder needs its own tag test in
                    // its case, as activation_frag has; otherwise views inflated from that copy
                    // throw.
                    if("layout/audio_path_widget_frag_0".equals(tag)) {
                        return new DeviceListBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for audio_path_widget_frag is invalid. Received: ", tag));
                }
                case  7: {
                    if("layout/call_widget_frag_0".equals(tag)) {
                        return new CallWidgetBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for call_widget_frag is invalid. Received: ", tag));
                }
                case  8: {
                    if("layout/camera_gallery_icon_view_0".equals(tag)) {
                        return new IconItemBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for camera_gallery_icon_view is invalid. Received: ", tag));
                }
                case  9: {
                    if("layout/channel_list_frag_0".equals(tag)) {
                        return new ChannelListBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for channel_list_frag is invalid. Received: ", tag));
                }
                case  10: {
                    if("layout/consent_frag_0".equals(tag)) {
                        return new ConsentBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for consent_frag is invalid. Received: ", tag));
                }
                case  11: {
                    if("layout/contact_list_frag_0".equals(tag)) {
                        return new ContactsListBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for contact_list_frag is invalid. Received: ", tag));
                }
                case  12: {
                    if("layout/conversation_item_header_0".equals(tag)) {
                        return new TextBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for conversation_item_header is invalid. Received: ", tag));
                }
                case  13: {
                    if("layout/create_group_frag_0".equals(tag)) {
                        return new CreateGroupBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for create_group_frag is invalid. Received: ", tag));
                }
                case  14: {
                    if("layout/email_support_frag_0".equals(tag)) {
                        return new EmailComposeBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for email_support_frag is invalid. Received: ", tag));
                }
                case  15: {
                    if("layout/fragment_message_compose_0".equals(tag)) {
                        return new MessageComposeBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for fragment_message_compose is invalid. Received: ", tag));
                }
                case  16: {
                    if("layout/fragment_view_image_0".equals(tag)) {
                        return new ImmersiveImageBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for fragment_view_image is invalid. Received: ", tag));
                }
                case  17: {
                    if("layout/group_list_frag_0".equals(tag)) {
                        return new GroupListBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for group_list_frag is invalid. Received: ", tag));
                }
                case  18: {
                    if("layout/group_member_list_item_0".equals(tag)) {
                        return new GroupMemberBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for group_member_list_item is invalid. Received: ", tag));
                }
                case  19: {
                    if("layout/group_members_fragment_0".equals(tag)) {
                        return new GroupDetailsBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for group_members_fragment is invalid. Received: ", tag));
                }
                case  20: {
                    if("layout/image_attachment_view_0".equals(tag)) {
                        return new ImageAttachmentBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for image_attachment_view is invalid. Received: ", tag));
                }
                case  21: {
                    if("layout/image_picker_0".equals(tag)) {
                        return new ImagePickerBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for image_picker is invalid. Received: ", tag));
                }
                case  22: {
                    if("layout/image_view_0".equals(tag)) {
                        return new ImageSelectItemBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for image_view is invalid. Received: ", tag));
                }
                case  23: {
                    if("layout/in_call_screen_fragment_0".equals(tag)) {
                        return new InCallBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for in_call_screen_fragment is invalid. Received: ", tag));
                }
                case  24: {
                    if("layout/in_call_view_list_item_0".equals(tag)) {
                        return new InCallPartBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for in_call_view_list_item is invalid. Received: ", tag));
                }
                case  25: {
                    if("layout/last_seen_view_0".equals(tag)) {
                        return new NewMessageCountBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for last_seen_view is invalid. Received: ", tag));
                }
                case  26: {
                    if("layout/legal_notices_0".equals(tag)) {
                        // legal_notices is bound by AppBarBinding, and last_seen_view just above
                        // by NewMessageCountBinding, so changes to these layouts surface in those
                        // classes.
                        return new AppBarBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for legal_notices is invalid. Received: ", tag));
                }
                case  27: {
                    if("layout/map_buttons_frag_0".equals(tag)) {
                        return new GeoButtonsBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for map_buttons_frag is invalid. Received: ", tag));
                }
                case  28: {
                    if("layout/map_configuration_frag_0".equals(tag)) {
                        // map_configuration_frag uses MapBinding while map_frag uses MapBinding2,
                        // so their table numbers 28 and 30 must not be swapped.
                        return new MapBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for map_configuration_frag is invalid. Received: ", tag));
                }
                case  29: {
                    if("layout/map_contexts_frag_0".equals(tag)) {
                        return new MapContextsBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for map_contexts_frag is invalid. Received: ", tag));
                }
                case  30: {
                    if("layout/map_frag_0".equals(tag)) {
                        return new MapBinding2(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for map_frag is invalid. Received: ", tag));
                }
                case  31: {
                    if("layout/message_list_frag_0".equals(tag)) {
                        return new MessagesBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for message_list_frag is invalid. Received: ", tag));
                }
                case  32: {
                    if("layout/message_list_row_rx_0".equals(tag)) {
                        return new MessageItemBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for message_list_row_rx is invalid. Received: ", tag));
                }
                case  33: {
                    if("layout/message_list_row_send_0".equals(tag)) {
                        return new MessageSendBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for message_list_row_send is invalid. Received: ", tag));
                }
                case  34: {
                    if("layout/oauth_frag_0".equals(tag)) {
                        return new WebViewBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for oauth_frag is invalid. Received: ", tag));
                }
                case  35: {
                    if("layout/ptt_act_0".equals(tag)) {
                        return new SurveillanceOverlayBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for ptt_act is invalid. Received: ", tag));
                }
                case  36: {
                    if("layout/ptt_button_setting_fragment_0".equals(tag)) {
                        // ptt_button_setting_fragment, number 36, is bound by HeadsetScanBinding,
                        // so edits to that layout reach this class.
                        return new HeadsetScanBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for ptt_button_setting_fragment is invalid. Received: ", tag));
                }
                case  37: {
                    if("layout/receive_image_text_view_0".equals(tag)) {
                        return new FullMessageBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for receive_image_text_view is invalid. Received: ", tag));
                }
                case  38: {
                    if("layout/receive_image_view_0".equals(tag)) {
                        return new ImageMessageBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for receive_image_view is invalid. Received: ", tag));
                }
                case  39: {
                    if("layout/receive_message_view_0".equals(tag)) {
                        return new ReceivedMessageBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for receive_message_view is invalid. Received: ", tag));
                }
                case  40: {
                    if("layout/recents_list_frag_0".equals(tag)) {
                        return new RecyclerListBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for recents_list_frag is invalid. Received: ", tag));
                }
                case  41: {
                    if("layout/send_message_view_0".equals(tag)) {
                        return new SentMessageBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for send_message_view is invalid. Received: ", tag));
                }
                case  42: {
                    if("layout/sent_image_text_view_0".equals(tag)) {
                        return new SentImageMessageBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for sent_image_text_view is invalid. Received: ", tag));
                }
                case  43: {
                    if("layout/sent_image_view_0".equals(tag)) {
                        return new ImageSentBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for sent_image_view is invalid. Received: ", tag));
                }
                case  44: {
                    if("layout/splash_frag_0".equals(tag)) {
                        return new SplashBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for splash_frag is invalid. Received: ", tag));
                }
                case  45: {
                    if("layout/tab_frag_0".equals(tag)) {
                        // 45 is the last case; a table entry numbered beyond it would match no
                        // case and fall through to the null return.
                        return new MainBinding(component, view);
                    }
                    throw new IllegalArgumentException(LogUtil.buildMessage("The tag for tab_frag is invalid. Received: ", tag));
                }
            }
        }
        // Reached for a layout id missing from the table, since its number is 0; a positive number
        // always returns or throws inside the switch.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view, int layoutId) {
        // A null or empty array yields null before the table is consulted.
        if(view == null || view.length == 0) {
            return null;
        }
        // Only the first view's tag is checked, and only for mapped layouts; a tagged view falls
        // through to null.
        if(layoutIds.get(layoutId) > 0) {
            if(view[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        // No layout here gets a binding through this multi-view path, so callers always receive
        // null from it.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Returns 0 for every tag, so a lookup by tag string finds no layout in this mapper.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Returns null for every id, so no BR id gets a name from this mapper.
        return null;
    }
}
