/*
 * Runs one background job, chosen by the kind byte. The jobs are: renaming a video item everywhere
 * it is held, loading a cached thumbnail, preparing a local file for playback, checking whether a
 * file is still reachable, refreshing, regrouping or selecting zones, toggling mute, scanning one
 * host's zone topology, reading volumes, and importing picked URIs. Each constructor stores its
 * arguments in the four untyped fields, and run() casts them back according to kind. Most jobs
 * read and change shared state in AppGlobals and pass their results to the UI through
 * runOnUiThread tasks. The zone jobs of kinds 4, 6 and 7 clear AppGlobals.isBusy as their last
 * step.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Transformer.FFmpeg;
import frontier.sonostube.Transformer.FFprobe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All fields are final, so an instance does exactly one job, fixed when it is built, and can be
 * handed to any executor or thread as a plain Runnable.
 */
public final class BackgroundTask4 implements  Runnable {
    /**
     * Selects the branch of run(). Constructors that take a type byte accept any value, and values
     * outside 0 to 9 fall to the default branch, which imports URIs.
     */
    public final byte kind;
    /**
     * The four Object slots mean different things for each kind. Each branch casts them to the
     * types it expects, so a job built with the wrong arguments for its kind fails with a
     * ClassCastException when it runs, not when it is built.
     */
    public final Object owner;
    public final Object key;
    public final Object item;
    public final Object holder;
    /**
     * Fixes kind to 3. The controller goes to owner, the entry to holder, the target to key and
     * the item to item, matching the casts in case 3.
     */
    public BackgroundTask4(VideoPlaybackController controller, CacheEntry entry, Object target, VideoItem item) {
        this.kind = 3;
        this.owner = controller;
        this.holder = entry;
        this.key = target;
        this.item = item;
    }


    /**
     * The arguments land in owner, key, item and holder in that order. The third argument goes to
     * item and the fourth to holder, whatever their parameter names say.
     */
    public BackgroundTask4(Object dialog, Comparable isCurrentMedia, Object key, Object item, byte type) {
        this.kind = type;
        this.owner = dialog;
        this.key = isCurrentMedia;
        this.item = key;
        this.holder = item;
    }


    /**
     * The arguments land in owner, item, key and holder in that order. The Serializable goes to
     * key and the last Object goes to holder.
     */
    public BackgroundTask4(Object task, Object onComplete, Serializable isLastSong, Object isCurrentMedia, byte type) {
        this.kind = type;
        this.owner = task;
        this.item = onComplete;
        this.key = isLastSong;
        this.holder = isCurrentMedia;
    }


    /**
     * The arguments land in owner, item, holder and key in that order. The String parameter ends
     * up in key, as the zone methods expect when they cast key to String.
     */
    public BackgroundTask4(Object controller, Object holder, Object verifyKey, String item, byte type) {
        this.kind = type;
        this.owner = controller;
        this.item = holder;
        this.holder = verifyKey;
        this.key = item;
    }


    /**
     * Fixes kind to 1. The reader goes to owner, the entry to holder, the item to item and the
     * thumbnail holder to key, matching the casts in case 1.
     */
    public BackgroundTask4(ActivityHolder reader, CacheEntry result, VideoItem item, ThumbnailHolder holder) {
        this.kind = 1;
        this.owner = reader;
        this.holder = result;
        this.item = item;
        this.key = holder;
    }


    /**
     * Asks the host named in key for its zone group state. When that reply updates the zones and
     * some are known, it does the following: pauses playback if the joined UUID set differs from
     * the old one in item; saves every zone host; reloads the per-zone tone, volume and mute
     * caches; repairs the selected UUID held in AppGlobals.lastError; and marks active zones. It
     * then signals the UI with success or failure.
     */
    private final void refreshZoneGroup() {
        final PlayerPresenter presenter = (PlayerPresenter) owner;
        final String zoneName = (String) key;
        final String oldUuids = (String) item;
        final SonosZone currentZone = (SonosZone) holder;

        // A temporary SonosZone built for key only sends this one GetZoneGroupState request. Its
        // updateZoneGroups result below decides between the success and failure paths.
        SonosZone senderZone = new SonosZone(1400, zoneName);
        String xml = senderZone.sendAction(
                "/ZoneGroupTopology/Control",
                "urn:schemas-upnp-org:service:ZoneGroupTopology:1",
                "GetZoneGroupState",
                "",
                true);

        // Both conditions must hold. A false from updateZoneGroups or an empty itemsById sends
        // PresenterUiTask code 0 instead, and all cache and selection updates are skipped.
        if (senderZone.updateZoneGroups(xml) && !AppGlobals.itemsById.isEmpty()) {
            // If the system is a different one, what plays is paused
            String newUuids = DelegatingHandler.joinSorted(new ArrayList<>(AppGlobals.itemsById.keySet()));

            // item must hold a string joined the same way from the earlier key set. Only then do
            // equal sets compare equal here, so that only a real change of system pauses what
            // plays, and only once AppGlobals.isLoaded is set.
            if (!oldUuids.equals(newUuids) && AppGlobals.isLoaded) {
                Logger3.log("Rediscovery: another system, what plays is paused");

                // The zone passed in holder may be null. Then only the local player state is set
                // to not playing.
                if (currentZone != null) currentZone.pause();

                presenter.activity.playerController.setPlaying(false);
            }

            // Empty the list of the IPs to save
            try {
                // An ArrayIndexOutOfBoundsException from clear is ignored and the refresh goes on.
                // The contains check in the loop below keeps a host from being listed twice even
                // if old entries remain.
                AppGlobals.pendingDownloads.clear();
            } catch (ArrayIndexOutOfBoundsException ignore) {
            }

            // Collect the IPs to save
            for (SonosZone zone : AppGlobals.itemsById.values()) {
                // Hosts are deduplicated by value. Two zones on the same host add one entry, e.g.
                // three zones on two hosts leave two entries.
                if (!AppGlobals.pendingDownloads.contains(zone.host)) AppGlobals.pendingDownloads.add(zone.host);
            }

            // Save the IPs
            SharedPreferences.Editor editor = AppGlobals.sharedPrefs.edit();
            // A new HashSet is written, separate from pendingDownloads, so later changes to that
            // list do not alter the set handed to the preferences editor.
            editor.putStringSet(presenter.resolveString(R.string.key_saved_ips), new HashSet<>(AppGlobals.pendingDownloads));
            editor.apply();

            // The entry set is copied into a list first, and the loop walks that copy by index
            // instead of the live itemsById view.
            List<Map.Entry<String, SonosZone>> zoneEntries = new ArrayList<>(AppGlobals.itemsById.entrySet());
            int entryCount = zoneEntries.size();

            // Reset the cached values, then fill them from the zones
            for (int i = 0; i < entryCount; i++) {
                Map.Entry<String, SonosZone> entry = zoneEntries.get(i);
                String key = entry.getKey();
                if (key == null) continue;

                // Each zone is first reset to bass 0, treble 0 and loudness true. A getter that
                // returns null then leaves these defaults, not a value from an earlier refresh.
                AppGlobals.searchCache.put(key, 0);
                AppGlobals.videoCache.put(key, 0);
                AppGlobals.playlistCache.put(key, true);

                SonosZone player2 = entry.getValue();
                if (player2 == null) continue;

                Integer bass = player2.getBass();
                Integer treble = player2.getTreble();
                Boolean loudness = player2.getLoudness();
                if (bass != null) AppGlobals.searchCache.put(key, bass);
                if (treble != null) AppGlobals.videoCache.put(key, treble);
                if (loudness != null) AppGlobals.playlistCache.put(key, loudness);

                // Don't overwrite a volume that is being set meanwhile
                ConcurrentHashMap starts = SonosZone.volumeSetsStarted;
                // The started-set counter is read before getVolume. The volume is cached only if
                // that counter has not changed afterwards and no set is active. For example, a
                // counter of 4 before and 5 after means a volume change began during the read, so
                // the fetched value is dropped.
                int volumeCount = SonosZone.getCounter(starts, key).get();
                Integer volume = player2.getVolume();
                if (volume != null && (SonosZone.getCounter(starts, key).get() == volumeCount &&
                        SonosZone.getCounter(SonosZone.volumeSetsActive, key).get() <= 0))
                    AppGlobals.channelCache.put(key, volume);

                Boolean mute = player2.getMute();
                // Mute states go into thumbnailCache under the zone key. The mute toggle and
                // grouping code read them back from there.
                if (mute != null) AppGlobals.thumbnailCache.put(key, mute);
            }

            // Check the selected UUID
            if (AppGlobals.lastError != null && AppGlobals.itemsById.containsKey(AppGlobals.lastError)) {
                // A grouped zone is replaced by its group coordinator
                if (!AppGlobals.orderedIds.contains(AppGlobals.lastError)) {
                    // The selected UUID is not a standalone zone, so the groups are scanned.
                    // Meeting it as a group key means it already coordinates and nothing changes.
                    // Finding it in another group's member list replaces it with that group's key,
                    // and the new selection is saved under key_cur_uuid.
                    for (Map.Entry<String, List<String>> entry : AppGlobals.groupedIds.entrySet()) {
                        if (entry.getKey().equals(AppGlobals.lastError)) {
                            break;
                        } else if (entry.getValue().contains(AppGlobals.lastError)) {
                            AppGlobals.lastError = entry.getKey();
                            editor.putString(presenter.resolveString(R.string.key_cur_uuid), AppGlobals.lastError);
                            editor.apply();
                            break;
                        }
                    }
                }
            } else {
                // The selected UUID is null or unknown, so it is replaced by the first key in
                // groupedIds' iteration order, or else by the first standalone zone. With both
                // empty it stays null and nothing is saved.
                AppGlobals.lastError = null;

                if (!AppGlobals.groupedIds.isEmpty()) {
                    AppGlobals.lastError = AppGlobals.groupedIds.entrySet().iterator().next().getKey(); // First grouped zone
                } else if (!AppGlobals.orderedIds.isEmpty()) {
                    AppGlobals.lastError = AppGlobals.orderedIds.get(0); // Non-grouped zone
                }

                if (AppGlobals.lastError != null) {
                    editor.putString(presenter.resolveString(R.string.key_cur_uuid), AppGlobals.lastError);
                    editor.apply();
                }
            }

            // The selected zone is marked active. If it leads a group, every other member of that
            // group is marked active too. This step never clears active flags.
            if (AppGlobals.lastError != null) {
                // Update activeness
                SonosZone currentZone2 = AppGlobals.itemsById.get(AppGlobals.lastError);
                if (currentZone2 != null) currentZone2.active = true;

                if (!AppGlobals.orderedIds.contains(AppGlobals.lastError)) {
                    for (Map.Entry<String, List<String>> entry : AppGlobals.groupedIds.entrySet()) {
                        if (!entry.getKey().equals(AppGlobals.lastError)) continue;
                        for (String child2 : entry.getValue()) {
                            if (!child2.equals(AppGlobals.lastError)) {
                                SonosZone currentZone3 = AppGlobals.itemsById.get(child2);
                                if (currentZone3 != null) currentZone3.active = true;
                            }
                        }
                        break;
                    }
                }
            }

            // Update the UI
            presenter.activity.runOnUiThread(new PresenterUiTask(presenter, (byte) 1));
        } else {
            // Failure path: the UI gets code 0, while success posted code 1 above. Both paths then
            // invalidate the state and clear the busy flag.
            presenter.activity.runOnUiThread(new PresenterUiTask(presenter, (byte) 0));
        }

        // Invalidate the current state
        presenter.activity.invalidateState(true);

        // The busy flag is cleared on both paths, after the UI task has been passed to
        // runOnUiThread.
        AppGlobals.isBusy = false;
    }

    /**
     * Groups the zone in key with the rows picked by the positions in item, reading the rows from
     * the list in holder. Rows of type 3 count as groups; other rows count as single zones. If the
     * selected UUID is among the choices, everything joins the selected zone. If not, everything
     * joins the one picked group, or key when zero or several groups were picked.
     */
    private final void updateGroupMembership() {
        SonosRoomAdapter adapter = (SonosRoomAdapter) owner;
        String key = (String) this.key;
        ArrayList<Integer> pos2 = (ArrayList) item;
        ArrayList<ListRow> list = (ArrayList) holder;

        // wasSelected starts true when key is the selected zone. selectedGroup2 keeps the selected
        // UUID only if the last picked row that matched it was a group row, and is emptied when a
        // plain row matches instead.
        boolean wasSelected = key.equals(AppGlobals.lastError);
        ArrayList<String> groups = new ArrayList<>();
        // key is the first entry of members. The joining loops that target key skip it by
        // equality, and the loops that target the selected zone skip that one instead.
        ArrayList<String> members = new ArrayList<>(Collections.singletonList(key));
        String selectedGroup2 = "";

        for (Integer i : pos2) {
            // Null, negative or out-of-range positions are skipped, e.g. position 5 in a four-row
            // list adds nothing.
            if (i == null || i < 0 || i >= list.size()) continue;

            ListRow item = list.get(i);
            if (item.type == 3) {
                groups.add(item.uuid);
                if (item.uuid.equals(AppGlobals.lastError)) {
                    wasSelected = true;
                    selectedGroup2 = item.uuid;
                }
            } else {
                members.add(item.uuid);
                if (item.uuid.equals(AppGlobals.lastError)) {
                    wasSelected = true;
                    selectedGroup2 = "";
                }
            }
        }

        // With no group picked and only key in members, nothing is sent to any device. The display
        // rows are still rebuilt and the views refreshed below.
        if (groups.isEmpty()) {
            if (members.size() > 1) {
                // Each branch that sends joins calls notifyFragment(true) before them and
                // notifyFragment(false) after them.
                adapter.notifyFragment(true);

                // Handle grouping
                if (wasSelected) {
                    // The selected zone coordinates here. Each other member joins it, becomes
                    // active, is added to its groupedIds list and leaves orderedIds. If the
                    // coordinator has no list yet, one is created with the coordinator first and
                    // the coordinator is also removed from orderedIds. Each member then takes the
                    // coordinator's cached mute.
                    for (String child3 : members) {
                        if (child3.equals(AppGlobals.lastError)) continue;

                        SonosZone zone3 = AppGlobals.itemsById.get(child3);
                        // A null from joinGroup counts as a failed join. That zone stays in
                        // orderedIds, keeps its own mute and is not added to any group list.
                        if (zone3 != null && zone3.joinGroup(AppGlobals.lastError) != null) {
                            zone3.active = true;
                            List<String> existingGroup = AppGlobals.groupedIds.get(AppGlobals.lastError);
                            if (existingGroup != null) {
                                if (!existingGroup.contains(child3)) existingGroup.add(child3);
                            } else {
                                AppGlobals.groupedIds.put(AppGlobals.lastError, new ArrayList<>(
                                        Arrays.asList(AppGlobals.lastError, child3)));
                                AppGlobals.orderedIds.remove(AppGlobals.lastError);
                            }

                            AppGlobals.orderedIds.remove(child3);
                            Boolean mute = (Boolean) AppGlobals.thumbnailCache.get(AppGlobals.lastError);
                            if (mute != null) {
                                zone3.setMute(mute);
                                AppGlobals.thumbnailCache.put(child3, mute);
                            }
                        }
                    }
                } else {
                    // None of the chosen zones is selected, so the other members join key instead.
                    // Active flags are left as they are in this case.
                    for (String child4 : members) {
                        if (child4.equals(key)) continue;
                        SonosZone zone4 = AppGlobals.itemsById.get(child4);
                        if (zone4 != null && zone4.joinGroup(key) != null) {
                            List<String> existingGroup = AppGlobals.groupedIds.get(key);
                            if (existingGroup != null) {
                                if (!existingGroup.contains(child4)) existingGroup.add(child4);
                            } else {
                                AppGlobals.groupedIds.put(key, new ArrayList<>(
                                        Arrays.asList(key, child4)));
                                AppGlobals.orderedIds.remove(key);
                            }

                            AppGlobals.orderedIds.remove(child4);
                            Boolean mute = (Boolean) AppGlobals.thumbnailCache.get(key);
                            if (mute != null) {
                                zone4.setMute(mute);
                                AppGlobals.thumbnailCache.put(child4, mute);
                            }
                        }
                    }
                }

                adapter.notifyFragment(false);
            }
        } else if (groups.size() == 1) {
            adapter.notifyFragment(true);

            // Handle grouping
            if (wasSelected) {
                // If the selected zone leads the group
                if (AppGlobals.lastError.equals(groups.get(0))) {
                    // Add everything to the selected group
                    for (String child5 : members) {
                        // The one picked group is led by the selected zone, so every plain member,
                        // key included, is asked to join it without a skip.
                        SonosZone zone5 = AppGlobals.itemsById.get(child5);
                        if (zone5 != null && zone5.joinGroup(AppGlobals.lastError) != null) {
                            zone5.active = true;
                            List<String> existingGroup = AppGlobals.groupedIds.get(AppGlobals.lastError);
                            // The member is appended only when the coordinator already has a list
                            // in groupedIds; no new list is created in this branch.
                            if (existingGroup != null) existingGroup.add(child5);
                            AppGlobals.orderedIds.remove(child5);
                            Boolean mute = (Boolean) AppGlobals.thumbnailCache.get(AppGlobals.lastError);
                            if (mute != null) {
                                zone5.setMute(mute);
                                AppGlobals.thumbnailCache.put(child5, mute);
                            }
                        }
                    }
                } else {
                    // Take the other members out of the group
                    String groupKey = groups.get(0);
                    // The selected zone is a plain choice, so the picked group is broken up first.
                    // Each of its non-coordinator members that becomes standalone returns to
                    // orderedIds, leaves the list and is added to members. A group missing from
                    // groupedIds is treated as holding only its key.
                    List<String> existingGroup = AppGlobals.groupedIds.get(groupKey);
                    if (existingGroup == null)
                        existingGroup = new ArrayList<>(Collections.singletonList(groupKey));
                    // The loop walks a copy, so existingGroup.remove can run inside it without a
                    // ConcurrentModificationException.
                    List<String> safeGroup = new ArrayList<>(existingGroup);

                    for (String other : safeGroup) {
                        if (other.equals(groupKey)) continue;

                        SonosZone otherZone = AppGlobals.itemsById.get(other);
                        if (otherZone != null && otherZone.becomeStandaloneCoordinator() != null) {
                            if (!AppGlobals.orderedIds.contains(other)) AppGlobals.orderedIds.add(other);
                            existingGroup.remove(other);
                            members.add(other);
                        }
                    }

                    // If only the coordinator is left, e.g. group [G, A] after A became
                    // standalone, the group entry is dropped and G is added to members so it also
                    // joins the selected zone.
                    if (existingGroup.size() == 1) {
                        if (!AppGlobals.orderedIds.contains(groupKey)) AppGlobals.orderedIds.add(groupKey);
                        AppGlobals.groupedIds.remove(groupKey);
                        members.add(groupKey);
                    }

                    // Add everything to the selected group
                    for (String child6 : members) {
                        // Every member other than the selected zone joins it, as in the branch
                        // with no groups, and takes its cached mute.
                        if (child6.equals(AppGlobals.lastError)) continue;

                        SonosZone zone6 = AppGlobals.itemsById.get(child6);
                        if (zone6 != null && zone6.joinGroup(AppGlobals.lastError) != null) {
                            zone6.active = true;
                            List<String> selectedGroupMembers = AppGlobals.groupedIds.get(AppGlobals.lastError);
                            if (selectedGroupMembers != null) {
                                if (!selectedGroupMembers.contains(child6)) selectedGroupMembers.add(child6);
                            } else {
                                AppGlobals.groupedIds.put(AppGlobals.lastError, new ArrayList<>(
                                        Arrays.asList(AppGlobals.lastError, child6)));
                                AppGlobals.orderedIds.remove(AppGlobals.lastError);
                            }

                            AppGlobals.orderedIds.remove(child6);
                            Boolean mute = (Boolean) AppGlobals.thumbnailCache.get(AppGlobals.lastError);
                            if (mute != null) {
                                zone6.setMute(mute);
                                AppGlobals.thumbnailCache.put(child6, mute);
                            }
                        }
                    }
                }
            } else {
                // Add the members to the group
                for (String child7 : members) {
                    // The selected zone was not chosen, so key and the plain picked zones join the
                    // one picked group. A member is added to that group's list only when the list
                    // exists and does not hold it yet.
                    SonosZone zone7 = AppGlobals.itemsById.get(child7);
                    if (zone7 != null && zone7.joinGroup(groups.get(0)) != null) {
                        AppGlobals.orderedIds.remove(child7);
                        List<String> groupMembers = AppGlobals.groupedIds.get(groups.get(0));
                        if (groupMembers != null && !groupMembers.contains(child7)) groupMembers.add(child7);
                        Boolean mute = (Boolean) AppGlobals.thumbnailCache.get(groups.get(0));
                        if (mute != null) {
                            zone7.setMute(mute);
                            AppGlobals.thumbnailCache.put(child7, mute);
                        }
                    }
                }
            }

            adapter.notifyFragment(false);
        } else {
            // Several groups were picked, so the UUIDs returned by
            // SonosRoomAdapter.removeFromGroups are added to members before joining.
            adapter.notifyFragment(true);

            // Handle grouping
            if (wasSelected) {
                // If a group is selected
                if (!selectedGroup2.isEmpty()) {
                    // The selected group is passed along with the picked groups, and the returned
                    // UUIDs join the members that will be joined to it.
                    members.addAll(SonosRoomAdapter.removeFromGroups(selectedGroup2, groups));

                    // Add everything to the selected group
                    ArrayList<String> membersSafe = new ArrayList<>(new LinkedHashSet<>(members));
                    // Duplicates were removed through a LinkedHashSet, which keeps first-seen
                    // order, e.g. [K, A, A, B] becomes [K, A, B]. The count is read once, before
                    // the loop.
                    int entryCount = membersSafe.size();

                    for (int i = 0; i < entryCount; i++) {
                        String child8 = membersSafe.get(i);
                        if (child8.equals(AppGlobals.lastError)) continue;
                        SonosZone zone8 = AppGlobals.itemsById.get(child8);
                        if (zone8 != null && zone8.joinGroup(AppGlobals.lastError) != null) {
                            zone8.active = true;
                            AppGlobals.orderedIds.remove(child8);
                            List<String> targetGroup2 = AppGlobals.groupedIds.get(AppGlobals.lastError);
                            if (targetGroup2 != null) {
                                if (!targetGroup2.contains(child8)) targetGroup2.add(child8);
                            }

                            Boolean mute = (Boolean) AppGlobals.thumbnailCache.get(AppGlobals.lastError);
                            if (mute != null) {
                                zone8.setMute(mute);
                                AppGlobals.thumbnailCache.put(child8, mute);
                            }
                        }
                    }
                } else {
                    // If a non-grouped zone is selected
                    members.addAll(SonosRoomAdapter.removeFromGroups(null, groups));

                    // The selected zone is a plain row here, so null is passed to
                    // removeFromGroups. The deduplicated members form or extend a group led by the
                    // selected zone, and creating that group also removes the selected UUID from
                    // orderedIds.
                    ArrayList<String> membersSafe = new ArrayList<>(new LinkedHashSet<>(members));
                    int entryCount = membersSafe.size();

                    for (int i = 0; i < entryCount; i++) {
                        String child9 = membersSafe.get(i);
                        if (child9.equals(AppGlobals.lastError)) continue;

                        SonosZone zone9 = AppGlobals.itemsById.get(child9);
                        if (zone9 != null && zone9.joinGroup(AppGlobals.lastError) != null) {
                            zone9.active = true;
                            AppGlobals.orderedIds.remove(child9);
                            List<String> targetGroup3 = AppGlobals.groupedIds.get(AppGlobals.lastError);
                            if (targetGroup3 != null) {
                                if (!targetGroup3.contains(child9)) targetGroup3.add(child9);
                            } else {
                                AppGlobals.orderedIds.remove(AppGlobals.lastError);
                                AppGlobals.groupedIds.put(AppGlobals.lastError, new ArrayList<>(
                                        Arrays.asList(AppGlobals.lastError, child9)));
                            }

                            Boolean mute = (Boolean) AppGlobals.thumbnailCache.get(AppGlobals.lastError);
                            if (mute != null) {
                                zone9.setMute(mute);
                                AppGlobals.thumbnailCache.put(child9, mute);
                            }
                        }
                    }
                }
            } else {
                // Without the selected zone among the choices, everything joins key. The first
                // successful join creates key's group entry as [key, member] and removes key from
                // orderedIds.
                members.addAll(SonosRoomAdapter.removeFromGroups(null, groups));

                // Add everything to the group of the key
                ArrayList<String> membersSafe = new ArrayList<>(new LinkedHashSet<>(members));
                int entryCount = membersSafe.size();

                for (int i = 0; i < entryCount; i++) {
                    String child10 = membersSafe.get(i);
                    if (child10.equals(key)) continue;

                    SonosZone zone10 = AppGlobals.itemsById.get(child10);
                    if (zone10 != null && zone10.joinGroup(key) != null) {
                        AppGlobals.orderedIds.remove(child10);
                        List<String> targetGroup4 = AppGlobals.groupedIds.get(key);
                        if (targetGroup4 != null) {
                            if (!targetGroup4.contains(child10)) targetGroup4.add(child10);
                        } else {
                            AppGlobals.orderedIds.remove(key);
                            AppGlobals.groupedIds.put(key, new ArrayList<>(
                                    Arrays.asList(key, child10)));
                        }

                        Boolean mute = (Boolean) AppGlobals.thumbnailCache.get(key);
                        if (mute != null) {
                            zone10.setMute(mute);
                            AppGlobals.thumbnailCache.put(child10, mute);
                        }
                    }
                }
            }

            adapter.notifyFragment(false);
        }

        // Update the current state
        AppGlobals.rebuildDisplayRows(adapter.activity);

        // The display rows were rebuilt from the edited maps just above, so the room and volume
        // views refresh from the new grouping.
        adapter.activity.refreshRooms();
        adapter.activity.refreshVolumes();

        adapter.activity.invalidateState(true);

        // The busy flag is cleared only after the refresh and invalidation calls have been made.
        AppGlobals.isBusy = false;
    }

    /**
     * Makes the zone in key the selected one. A standalone zone is selected only when it is not
     * already active. A grouped zone, found through the row's groupId, first leaves its group: a
     * coordinator hands the group to the next member, and a plain member becomes standalone. The
     * new selection is stored only when leaving succeeds.
     */
    private final void selectZone() {
        SonosRoomAdapter adapter = (SonosRoomAdapter) owner;
        String key = (String) this.key;
        SonosZone zone = (SonosZone) item;
        ListRow row = (ListRow) holder;

        // Change the selected zone
        if (AppGlobals.orderedIds.contains(key)) {
            // Choosing the standalone zone that is already active changes nothing, apart from the
            // invalidation at the end.
            if (!zone.active) {
                // Controls are disabled and reset before any selection change. applyZone and the
                // refresh calls below then set them up for the new zone.
                adapter.activity.playerController.disable();

                adapter.resetControls();

                // Update activeness
                for (SonosZone onZone : AppGlobals.itemsById.values()) {
                    // All active flags are cleared before the chosen zone is set, so after a
                    // standalone selection exactly one zone is active.
                    onZone.active = false;
                }
                zone.active = true;

                // Set the selected UUID
                AppGlobals.lastError = key;
                // The selection is written under key_cur_uuid in SharedPreferences, where the
                // refresh code also reads and writes it.
                SharedPreferences.Editor editor = AppGlobals.sharedPrefs.edit();
                editor.putString(adapter.activity.getString(R.string.key_cur_uuid), AppGlobals.lastError);
                editor.apply();

                // Update the current state
                adapter.applyZone(zone);
                adapter.activity.refreshPlayback();
                adapter.activity.refreshVolumes();
                adapter.activity.refreshButtons();
            }
        } else {
            String groupId = row.groupId;
            List<String> originalGroup = AppGlobals.groupedIds.get(groupId);
            // If the row's group has no list, nothing changes and the controls are left as they
            // were.
            if (originalGroup != null) {
                adapter.activity.playerController.disable();

                adapter.resetControls();

                // Leave group
                originalGroup.remove(key);

                // key is removed from the list first. Each failure path below puts it back, so the
                // list still matches the devices after a failed call.
                if (groupId.equals(key)) {
                    // The group coordinator is selected
                    if (originalGroup.isEmpty()) {
                        // Update activeness
                        for (SonosZone onZone : AppGlobals.itemsById.values()) {
                            // Removing key left the list empty, so no device call is made. The
                            // group entry is dropped, the zone is listed as standalone and
                            // selected.
                            onZone.active = false;
                        }
                        zone.active = true;

                        // Set the selected UUID
                        AppGlobals.lastError = key;
                        SharedPreferences.Editor editor = AppGlobals.sharedPrefs.edit();
                        editor.putString(adapter.activity.getString(R.string.key_cur_uuid), AppGlobals.lastError);
                        editor.apply();

                        // Update the list of zones
                        if (!AppGlobals.orderedIds.contains(key)) AppGlobals.orderedIds.add(key);
                        AppGlobals.groupedIds.remove(groupId);
                    } else {
                        // The first remaining member becomes the new coordinator, e.g. group [K,
                        // A, B] with K chosen hands over to A.
                        String newGroupId = originalGroup.get(0);

                        adapter.notifyFragment(true);

                        if (zone.delegateCoordination(newGroupId) != null) {
                            // Delegate coordinator
                            List<String> newGroup = AppGlobals.groupedIds.get(key);
                            // The list stored under key is moved to the new coordinator's UUID,
                            // and the old key entry is removed.
                            AppGlobals.groupedIds.put(newGroupId, newGroup);
                            AppGlobals.groupedIds.remove(key);

                            // Become standalone coordinator
                            if (zone.becomeStandaloneCoordinator() != null) {
                                // Update activeness
                                for (SonosZone onZone : AppGlobals.itemsById.values()) {
                                    onZone.active = false;
                                }
                                zone.active = true;

                                // Set the selected UUID
                                AppGlobals.lastError = key;
                                SharedPreferences.Editor editor = AppGlobals.sharedPrefs.edit();
                                editor.putString(adapter.activity.getString(R.string.key_cur_uuid), AppGlobals.lastError);
                                editor.apply();

                                // Update the list of zones
                                if (!AppGlobals.orderedIds.contains(key)) AppGlobals.orderedIds.add(key);

                                // With one member left, e.g. [A] after K left [K, A], the new
                                // coordinator is also listed as standalone and its group entry is
                                // removed. Otherwise the shrunken list stays under the new
                                // coordinator.
                                if (originalGroup.size() == 1) {
                                    if (!AppGlobals.orderedIds.contains(newGroupId))
                                        AppGlobals.orderedIds.add(newGroupId);
                                    AppGlobals.groupedIds.remove(newGroupId);
                                } else {
                                    AppGlobals.groupedIds.put(newGroupId, originalGroup);
                                }

                                adapter.applyZone(zone);
                            } else {
                                // The handover succeeded but going standalone failed, so key is
                                // appended back to the list now kept under the new coordinator's
                                // UUID.
                                originalGroup.add(key);
                            }
                        } else {
                            // A failed handover puts key back at the head of the list, where it
                            // was before removal.
                            originalGroup.add(0, key);
                        }

                        adapter.notifyFragment(false);
                    }
                } else {
                    // Not the current group coordinator is selected
                    if (originalGroup.isEmpty()) {
                        // Update activeness
                        for (SonosZone onZone : AppGlobals.itemsById.values()) {
                            // Removing key left the list empty, so the group entry is dropped
                            // without a device call and the zone is selected as standalone.
                            onZone.active = false;
                        }
                        zone.active = true;

                        // Set the selected UUID
                        AppGlobals.lastError = key;
                        SharedPreferences.Editor editor = AppGlobals.sharedPrefs.edit();
                        editor.putString(adapter.activity.getString(R.string.key_cur_uuid), AppGlobals.lastError);
                        editor.apply();

                        // Update the list of zones
                        if (!AppGlobals.orderedIds.contains(key)) AppGlobals.orderedIds.add(key);
                        AppGlobals.groupedIds.remove(groupId);
                    } else {
                        // A plain member leaves through becomeStandaloneCoordinator, and the group
                        // keeps its coordinator.
                        adapter.notifyFragment(true);

                        // Become standalone coordinator
                        if (zone.becomeStandaloneCoordinator() != null) {
                            // Update activeness
                            for (SonosZone onZone : AppGlobals.itemsById.values()) {
                                onZone.active = false;
                            }
                            zone.active = true;

                            // Set the selected UUID
                            AppGlobals.lastError = key;
                            SharedPreferences.Editor editor = AppGlobals.sharedPrefs.edit();
                            editor.putString(adapter.activity.getString(R.string.key_cur_uuid), AppGlobals.lastError);
                            editor.apply();

                            // Update the list of zones
                            if (!AppGlobals.orderedIds.contains(key)) AppGlobals.orderedIds.add(key);

                            // If only the coordinator is left, e.g. [G] after A left [G, A], G
                            // returns to orderedIds and the group entry is removed.
                            if (originalGroup.size() == 1) {
                                if (!AppGlobals.orderedIds.contains(originalGroup.get(0))) // The group coordinator UUID
                                    AppGlobals.orderedIds.add(originalGroup.get(0));
                                AppGlobals.groupedIds.remove(groupId);
                            } else {
                                AppGlobals.groupedIds.put(groupId, originalGroup);
                            }

                            adapter.applyZone(zone);
                        } else {
                            // Going standalone failed, so key is appended back to the group list
                            // and no selection is stored.
                            originalGroup.add(key);
                        }

                        adapter.notifyFragment(false);
                    }
                }

                // Update the current state
                AppGlobals.rebuildDisplayRows(adapter.activity);

                // The rows are rebuilt only when a group was involved; the standalone path
                // refreshed its own views above.
                adapter.activity.refreshRooms();
                adapter.activity.refreshVolumes();
                adapter.activity.refreshButtons();
            }
        }

        // Invalidate the current state
        adapter.activity.invalidateState(true);

        // The busy flag is cleared on every path through this method, including when nothing
        // changed.
        AppGlobals.isBusy = false;
    }
    /**
     * Asks the host in key for its zone group state and records one ZoneGroupInfo per system in
     * the shared results map. The stop flag in owner and the concurrent set of checked hosts in
     * item are shared between scans. A stopped scan, or a host already covered by another scan,
     * returns at once.
     */
    private final void scanZoneTopology() {
        AtomicBoolean stopFlag = (AtomicBoolean) owner;
        ConcurrentHashMap.KeySetView<String, Boolean> checked = (ConcurrentHashMap.KeySetView<String, Boolean>) item;
        String host = (String) key;
        Map<String, ZoneGroupInfo> results = (Map<String, ZoneGroupInfo>) holder;

            // A host is skipped when any earlier scan listed it as a zone host, not only when it
            // was scanned itself.
            if (stopFlag.get() || checked.contains(host)) return;

            SonosZone sender = new SonosZone(1400, host);
            ArrayList zoneGroupState = sender.getZoneGroupState();

            // The reply must be a list of exactly three elements whose first is a Map. Anything
            // else, null included, ends the scan for this host without a result.
            if (zoneGroupState == null || zoneGroupState.size() != 3 || !(zoneGroupState.get(0) instanceof Map))
                return;

            ArrayList<String> uuids = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();

            // Collect the UUIDs and room names of the zones, and mark their hosts as checked
            for (Object value : ((Map) zoneGroupState.get(0)).values()) {
                if (!(value instanceof SonosZone)) continue;

                SonosZone zone = (SonosZone) value;
                uuids.add(zone.uuid);
                names.add(zone.roomName);
                // Each zone's host is marked as checked, so later scans of hosts in the same
                // system return early at the check above.
                checked.add(zone.host);
            }

            if (uuids.isEmpty()) return;

            // Room names are sorted case-insensitively, e.g. [kitchen, Bath] becomes [Bath,
            // kitchen].
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            // The joined UUIDs are the map key. Hosts whose zones give the same joined string
            // share one entry.
            String uuid = DelegatingHandler.joinSorted(uuids);

            // The check and the put run under one lock on results, so among parallel scans the
            // first to get there keeps its host and names.
            synchronized (results) {
                if (!results.containsKey(uuid))
                    results.put(uuid, new ZoneGroupInfo(uuid, host, names));
            }

    }

    /**
     * Reads the volume and mute of every zone in item into new maps. It then hands them, with the
     * maps in key and holder, to a VolumeStatesTask on the UI thread. Zones whose getter returns
     * null are left out of the new maps.
     */
    private final void publishPlaybackStates() {
        MediaCopier controller = (MediaCopier) owner;
        LinkedHashMap<String, SonosZone> zones = (LinkedHashMap<String, SonosZone>) item;
        HashMap<String, Integer> volumes = (HashMap<String, Integer>) key;
        HashMap<String, Boolean> muteRef = (HashMap<String, Boolean>) holder;

            // Fresh maps are filled here, and the maps in key and holder are not touched on this
            // thread. Both kinds are handed to the UI task together.
            HashMap<String, Integer> volumes2 = new HashMap<>();
            HashMap<String, Boolean> mutes = new HashMap<>();

            for (Map.Entry<String, SonosZone> entry : zones.entrySet()) {
                Integer volume = entry.getValue().getVolume();
                Boolean mute2 = entry.getValue().getMute();

                if (volume != null) volumes2.put(entry.getKey(), volume);
                if (mute2 != null) mutes.put(entry.getKey(), mute2);
            }

            // VolumeStatesTask gets code 1 and is passed to runOnUiThread. It receives the new
            // values alongside the maps from key and holder.
            controller.activity.runOnUiThread(new VolumeStatesTask(controller, volumes2, volumes, mutes, muteRef, (byte) 1));
    }

    @Override
    public final void run() {
        // Kinds 4 and 6 to 9 go to the private zone methods. Kinds 0 to 3 and 5 are handled
        // inline, and any other value runs the import in the default branch.
        switch (kind) {
            // Renames an item. The new name in key is set on the VideoItem in item, then on every
            // item with the CacheEntry's id: entries of hiddenIds, the main and backup streams,
            // and the rows of the live playlist adapter.
            case 0: {
                RenameDialog dialog = (RenameDialog) owner;
                VideoItem item = (VideoItem) this.item;
                String canAccess = (String) key;
                CacheEntry original = (CacheEntry) this.holder;
                // The item in item is renamed without an id check; only the copies below are
                // matched by the CacheEntry's id.
                item.name = canAccess;

                for (VideoItem changed : AppGlobals.hiddenIds) {
                    if (original.id.equals(changed.id)) changed.name = canAccess;
                }
                // Either stream slot may be null, and each is checked before its id is compared.
                VideoItem[] streams = {AppGlobals.mainStream, AppGlobals.backupStream};
                for (int i = 0; i < 2; i++) {
                    VideoItem singleClick = streams[i];
                    if (singleClick != null && original.id.equals(singleClick.id))
                        singleClick.name = canAccess;
                }

                String folderId = original.id;
                // PlaylistController.instance is a Reference whose get can return null. Then only
                // the other copies are renamed.
                Reference reference = PlaylistController.instance;
                PlaylistController ui = reference != null ? (PlaylistController) reference.get() : null;

                if (ui != null && ui.listAdapter != null) {
                    boolean videos = false;
                    for (VideoItem displayed : (ArrayList<VideoItem>) ui.listAdapter.items) {
                        if (folderId.equals(displayed.id)) {
                            displayed.name = canAccess;
                            videos = true;
                        }
                    }
                    // The adapter is told to refresh only when at least one of its rows was
                    // renamed.
                    if (videos) ui.listAdapter.showEmptyState();
                }

                dialog.refreshAdapter();
                break;
            }

            // Looks up the thumbnail file cached for the entry's URI. If one exists and the view
            // still shows this item, the file is loaded into the holder's image view as a
            // Drawable.
            case 1: {
                ActivityHolder reader = (ActivityHolder) this.owner;
                CacheEntry result = (CacheEntry) holder;
                VideoItem item2 = (VideoItem) this.item;
                ThumbnailHolder holder2 = (ThumbnailHolder) this.key;

                File cached = ThumbnailLoader2.cachedFile(result.uri);

                // The view may show another item meanwhile
                if (cached != null && item2.id.equals(holder2.thumbnailView.getTag(R.id.video_item_thumbnail))) {
                    ImageRequestManager requests = com.bumptech.glide.a.d(reader.context);
                    // The request loads the cached file as a Drawable into the thumbnail view.
                    new ImageRequestBuilder(requests.glide, requests, Drawable.class, requests.context)
                            .load(cached).into(holder2.thumbnailView);
                }
                break;
            }

            // Prepares a local file for playback as the request in holder. The steps are: read the
            // name, size and type; derive an id; wait for FFmpeg; find a readable path, else a
            // descriptor, else a private copy; probe it with FFprobe; choose a plan; make a
            // thumbnail; add the item to the player, converting its sound first if the plan says
            // so. Each slow step is followed by a check of controller2.currentRequest, so a newer
            // request stops this one.
            case 2: {
                VideoPlaybackController controller2 = (VideoPlaybackController) this.owner;
                Uri fileUri = (Uri) key;
                VideoItem videoItem = (VideoItem) item;
                Object playlistId = this.holder;

                String name = controller2.activity.playbackNotifier.getDisplayName(fileUri);
                // Below API level 29, size is 0, and the duration later comes from FFprobe when it
                // can read the file.
                long size = Build.VERSION.SDK_INT < 29 ? 0L : controller2.activity.playbackNotifier.getDuration(fileUri);
                String mime = controller2.activity.playbackNotifier.context.getContentResolver().getType(fileUri);

                // Without a display name the fallback base has no dot, so ext keeps its mp4
                // default.
                String base = name != null ? name : "Storage Media";
                String ext = "mp4"; // No extension
                // The extension is taken after the last dot and lowercased, e.g. Song.Live.FLAC
                // gives base Song.Live and ext flac.
                int d = base.lastIndexOf(".");
                if (d != -1) {
                    ext = base.substring(d + 1).toLowerCase(Locale.ROOT);
                    base = base.substring(0, d);
                }

                // The UUID is the MD5 hash of the name, followed by the duration
                String nameSized;
                try {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    byte[] bytes = digest.digest(base.getBytes());
                    // The digest is read as a positive BigInteger and printed in hex, which drops
                    // leading zeros. The loop pads it back to 32 digits, e.g. a digest starting
                    // with byte 0x0A prints 31 digits and gains one zero.
                    nameSized = new BigInteger(1, bytes).toString(16);

                    StringBuilder builder = new StringBuilder(nameSized);
                    while (builder.length() < 32) {
                        builder.insert(0, "0");
                    }
                    nameSized = builder.toString();
                } catch (NoSuchAlgorithmException e) {
                    // Without MD5 the plain base name is used as the hash part.
                    nameSized = base;
                }

                // The id is the hash and size joined by an underscore, e.g. hash h and size 0 give
                // h_0. Files with the same base name and size get the same id and share cached
                // copies.
                String uuid = nameSized + "_" + size;

                // The size is stored on the item before probing. A probed duration replaces it
                // later only when size is 0 or less.
                controller2.activity.playbackNotifier.setDuration(videoItem, size);

                final String displayTitle = videoItem.title != null ? videoItem.title : base;
                // All further work runs only while holder is still the current request. The
                // comparison is by identity, so an equal but distinct object counts as another
                // request.
                if (controller2.currentRequest == playlistId) {
                    controller2.activity.runOnUiThread(new MetadataUiTask(controller2, playlistId, size, displayTitle));

                    // Wait for a running FFmpeg session, at most 150 times 20 ms
                    long t0 = SystemClock.elapsedRealtime();
                    // Waits at most 150 rounds of 20 ms, about 3000 ms, while FFmpeg.busy is set,
                    // then goes on either way.
                    for (long wait = 0L; wait < 150L && FFmpeg.busy.get(); wait++)
                        SystemClock.sleep(20);

                    // Close the old descriptor
                    synchronized (controller2.descriptorLock) {
                        // The request is checked again inside descriptorLock, so a newer request's
                        // descriptor is never closed here.
                        if (controller2.currentRequest == playlistId) controller2.closeDescriptor();
                    }

                    // Find the file's path
                    String overflow_error;
                    // Document URIs are mapped by provider. Primary external storage maps to a
                    // path, media documents use a MediaStore query by _id, and downloads use a
                    // raw: prefix or a numeric id. Other providers give no path.
                    int docChamberOverflow = DocumentsContract.isDocumentUri(controller2.activity, fileUri) ? 1 : 0;
                    if (docChamberOverflow != 0) {
                        if ("com.android.externalstorage.documents".equals(fileUri.getAuthority())) {
                            String docId = DocumentsContract.getDocumentId(fileUri);
                            String[] segments = docId.split(":");
                            // Only the primary volume maps to a path, e.g. primary:Music/a.mp3
                            // becomes the external storage directory plus /Music/a.mp3. Any other
                            // volume gives null.
                            overflow_error = "primary".equalsIgnoreCase(segments[0]) ? Environment.getExternalStorageDirectory() + "/" + segments[1] : null;
                        } else {
                            if ("com.android.providers.media.documents".equals(fileUri.getAuthority())) {
                                String docId = DocumentsContract.getDocumentId(fileUri);
                                String[] segments = docId.split(":");
                                String contentUri = segments[0];
                                // Only the image, video and audio document types map to a
                                // MediaStore table. Any other type passes a null URI to
                                // queryDataPath.
                                Uri uri = "image".equals(contentUri) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : "video".equals(contentUri) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : "audio".equals(contentUri) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;

                                overflow_error = BufferUtil.queryDataPath(controller2.activity, uri, "_id=?", new String[]{segments[1]});
                            } else {
                                if ("com.android.providers.downloads.documents".equals(fileUri.getAuthority())) {
                                    String id = DocumentsContract.getDocumentId(fileUri);
                                    if (TextUtils.isEmpty(id)) {
                                        overflow_error = null;
                                    } else if (id.startsWith("raw:")) {
                                        // A raw: id is already a path once the prefix is cut, e.g.
                                        // raw:/storage/x.mp3 gives /storage/x.mp3.
                                        overflow_error = id.replaceFirst("raw:", "");
                                    } else {
                                        try {
                                            // A numeric id is appended to the public downloads
                                            // URI. A non-numeric one throws NumberFormatException
                                            // and leaves no path.
                                            overflow_error = BufferUtil.queryDataPath(controller2.activity, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);
                                        } catch (NumberFormatException ignore) {
                                            overflow_error = null;
                                        }
                                    }
                                } else {
                                    overflow_error = null;
                                }
                            }
                        }
                    } else if ("content".equalsIgnoreCase(fileUri.getScheme())) {
                        String selection = null;
                        String[] selectionArgs = null;

                        // Other content URIs are queried as they are, with no selection and no
                        // arguments.
                        overflow_error = BufferUtil.queryDataPath(controller2.activity, fileUri, selection, selectionArgs);
                    } else if ("file".equalsIgnoreCase(fileUri.getScheme())) {
                        overflow_error = fileUri.getPath();
                    } else overflow_error = null;

                    // A path is kept only if the app can read it. Otherwise the descriptor route
                    // below is tried.
                    if (overflow_error != null && !new File(overflow_error).canRead())
                        overflow_error = null;

                    // Without a readable path, the file's descriptor is used
                    if (overflow_error == null) {
                        try {
                            // A negative stat size is logged as not a regular file, and the
                            // descriptor is closed, so the copy route is taken instead.
                            ParcelFileDescriptor fd = controller2.activity.getContentResolver().openFileDescriptor(fileUri, "r");
                            if (fd != null) {
                                if (fd.getStatSize() >= 0) {
                                    synchronized (controller2.descriptorLock) {
                                        // Under the lock, a descriptor opened for a stale request
                                        // is closed. For the current one it replaces the
                                        // controller's descriptor, and the path becomes fd: plus
                                        // its number, e.g. fd:57, which FFprobe and FFmpeg then
                                        // receive as input.
                                        if (controller2.currentRequest != playlistId) {
                                            fd.close();
                                        } else {
                                            controller2.closeDescriptor();
                                            controller2.descriptor = fd;
                                            overflow_error = "fd:" + fd.getFd();
                                        }
                                    }
                                } else {
                                    Logger3.log("Storage: the file's descriptor isn't a regular file, it is copied");
                                    fd.close();
                                }
                            }
                        } catch (Exception e) {
                            Logger3.log("Storage: no descriptor for the file (" + e.getClass().getSimpleName() + ")");
                            overflow_error = null;
                        }
                    }

                    // If a newer request took over while the descriptor was being opened, the job
                    // stops before any copying.
                    if (controller2.currentRequest != playlistId) return;

                    // Without a path or a descriptor, a copy is needed
                    File copyPath = null;
                    // With no path and no descriptor, the file is copied into files/tmp under the
                    // id and extension.
                    if (overflow_error == null) {
                        File dir = controller2.activity.getFilesDir();
                        File sub = new File(dir, "tmp");
                        sub.mkdirs();
                        // The copy's name comes from the id and extension, e.g. h_0.mp3. A later
                        // run for the same file reuses a copy whose length is above 0.
                        String videoName = String.format(Locale.US, "%s.%s", uuid, ext);
                        File localCopy = new File(sub, videoName);

                        if (localCopy.length() <= 0) {
                            // The data goes to a .part file first and is renamed only when
                            // complete, so an interrupted copy does not appear under the final
                            // name.
                            File partCopy = new File(localCopy.getPath() + ".part");

                            boolean texturesCleared = false;
                            try {
                                InputStream in = controller2.activity.getContentResolver().openInputStream(fileUri);
                                try (OutputStream out = new FileOutputStream(partCopy)) {
                                    if (in != null) {
                                        // The copy uses a 64 KB buffer, and the loop also stops as
                                        // soon as another request becomes current.
                                        byte[] buffer = new byte[65536];
                                        int n;

                                        while (controller2.currentRequest == playlistId && (n = in.read(buffer)) > 0) out.write(buffer, 0, n);

                                        // texturesCleared is true only when the stream opened and
                                        // the loop ended with this request still current, meaning
                                        // the read reached the end of the stream.
                                        texturesCleared = controller2.currentRequest == playlistId;
                                    }
                                } finally {
                                    if (in != null) in.close();
                                }
                            } catch (Exception e) {
                                Logger3.log("Storage_copy failed: " + AppRegistry.describe(e));
                            }

                            // The copy is kept only if it is complete
                            if (!texturesCleared || !partCopy.renameTo(localCopy)) {
                                partCopy.delete();
                                copyPath = null;
                            } else {
                                copyPath = localCopy;
                            }
                        } else {
                            copyPath = localCopy;
                        }

                        if (copyPath != null) {
                            overflow_error = localCopy.getAbsolutePath();
                            // The copy's size is logged in whole KB, e.g. 1,500,000 bytes show as
                            // 1464 KB.
                            Logger3.log("Storage: the file is read from a copy (" + (localCopy.length() / 1_024) + " KB)");
                        } else
                            overflow_error = null;

                        // A newer request stops the job here, even when a complete copy was just
                        // made.
                        if (controller2.currentRequest != playlistId) return;
                    }

                    ProbeResult probe;
                    // FFprobe gets a path, an fd: string or the copy's path. With none of these,
                    // probe stays null and the extension alone decides the plan.
                    if (overflow_error != null)
                        probe = FFprobe.probeMedia(overflow_error);
                    else
                        probe = null;

                    // Without a probe, the format is null, the codec is empty and hasPicture is
                    // false.
                    String teamFromIntent = probe != null ? probe.format : null;
                    String encoding = probe != null ? probe.codec : "";
                    boolean hasPicture = probe != null && probe.hasVideo;

                    // The plan drives everything below. plan.mode 1 plays the source as it is, 2
                    // and 3 remux, 4 converts, and 5 rejects. plan.detail serves as the target
                    // format and plan.payload as the MIME type. A false plan.phoneAudible with a
                    // known duration replaces the playback URI with a silence: URI.
                    AudioPassthroughPlan plan;

                    if (teamFromIntent == null) {
                        // Without FFprobe, the extension decides
                        switch (ext.toLowerCase(Locale.ROOT)) {
                            case "aac":
                                plan = new AudioPassthroughPlan(1, "aac", "audio/aac", false);
                                break;
                            case "aif":
                            case "aifc":
                            case "aiff":
                                plan = new AudioPassthroughPlan(1, "aiff", "audio/aiff", false);
                                break;
                            case "mp3":
                                plan = new AudioPassthroughPlan(1, "mp3", "audio/mpeg", true);
                                break;
                            case "wav":
                                plan = new AudioPassthroughPlan(1, "wav", "audio/wav", true);
                                break;
                            default:
                                // FFprobe couldn't process the file
                                plan = new AudioPassthroughPlan(5, null, null, true);
                                break;
                        }
                    } else {
                        String c2 = encoding != null ? encoding : "";
                        // A format read without a codec name is rejected like a file FFprobe
                        // couldn't read.
                        if (c2.isEmpty()) {
                            plan = new AudioPassthroughPlan(5, null, null, true);
                        } else {
                            plan = null;

                            // Audio files that are played as they are
                            if (!hasPicture) {
                                // Only files without a picture are passed through, and only when
                                // container and codec agree. For example, an ogg container with
                                // vorbis passes, while ogg with opus falls to the table below.
                                if (BufferUtil.hasFormat(teamFromIntent, "mp3") && c2.equals("mp3")) {
                                    plan = new AudioPassthroughPlan(1, "mp3", "audio/mpeg", true);
                                } else if (BufferUtil.hasFormat(teamFromIntent, "wav") && (c2.equals("pcm_s16le")
                                        || c2.equals("pcm_s24le") || c2.equals("pcm_u8"))) {
                                    plan = new AudioPassthroughPlan(1, "wav", "audio/wav", true);
                                } else if (BufferUtil.hasFormat(teamFromIntent, "m4a") && c2.equals("aac")) {
                                    plan = new AudioPassthroughPlan(1, "m4a", "audio/mp4", true);
                                } else if (BufferUtil.hasFormat(teamFromIntent, "m4a") && c2.equals("alac")) {
                                    plan = new AudioPassthroughPlan(1, "m4a", "audio/mp4", false);
                                } else if (BufferUtil.hasFormat(teamFromIntent, "flac") && c2.equals("flac")) {
                                    plan = new AudioPassthroughPlan(1, "flac", "audio/flac", true);
                                } else if (BufferUtil.hasFormat(teamFromIntent, "ogg") && c2.equals("vorbis")) {
                                    plan = new AudioPassthroughPlan(1, "ogg", "audio/ogg", true);
                                } else if (BufferUtil.hasFormat(teamFromIntent, "asf")
                                        && (c2.equals("wmav2") || c2.equals("wmav1"))) {
                                    plan = new AudioPassthroughPlan(1, "wma", "audio/x-ms-wma", false);
                                }
                            }

                            // Formats which should be remuxed or converted
                            if (plan == null) {
                                // Files with a picture keep worthRemuxing true. For audio-only
                                // files it is true only for the listed containers, m4a with aac,
                                // or matroska with one of the listed codecs.
                                boolean worthRemuxing = true;

                                if (!hasPicture) {
                                    worthRemuxing = (BufferUtil.hasFormat(teamFromIntent, "mp3") || BufferUtil.hasFormat(teamFromIntent, "wav") || BufferUtil.hasFormat(teamFromIntent, "flac") || BufferUtil.hasFormat(teamFromIntent, "ogg")) || (BufferUtil.hasFormat(teamFromIntent, "m4a") && c2.equals("aac")) || (BufferUtil.hasFormat(teamFromIntent, "matroska") && (c2.equals("aac") || c2.equals("opus") || c2.equals("vorbis") || c2.equals("mp3") || c2.equals("flac")));
                                }

                                // aac and alac are remuxed to m4a with mode 2, mp3 with mode 3.
                                // Every other codec gets mode 4 and is converted to MP3.
                                switch (c2) {
                                    case "aac":
                                    case "alac":
                                        plan = new AudioPassthroughPlan(2, "m4a", "audio/mp4", worthRemuxing);
                                        break;
                                    case "mp3":
                                        plan = new AudioPassthroughPlan(3, "mp3", "audio/mpeg", worthRemuxing);
                                        break;
                                    default:
                                        // Vorbis, Opus, WMA, FLAC, etc.
                                        plan = new AudioPassthroughPlan(4, "mp3", "audio/mpeg", worthRemuxing);
                                        break;
                                }
                            }
                        }
                    }

                    // The duration prefers size, then FFprobe's value, else 0. For example, size 0
                    // below API 29 and a probed 215000 give 215000, which is then stored on the
                    // item.
                    long parsed = size > 0 ? size : probe != null ? probe.duration : 0L;
                    if (size <= 0 && parsed > 0) controller2.activity.playbackNotifier.setDuration(videoItem, parsed);

                    Uri playbackUrl = fileUri;
                    // A plan that is not audible on the phone plays a silence: URI carrying the
                    // duration, e.g. silence:215000, provided the duration is above 0.
                    if (!plan.phoneAudible && parsed > 0) {
                        playbackUrl = Uri.parse("silence:" + parsed);
                    }

                    // The log line records how the input was reached: no input, a copy, a
                    // descriptor or a path. It also gives the plan and the time since t0.
                    String msg_info = "Storage: a ." + ext + " file, " + (probe != null ? probe.toString() : "not read by FFmpeg") + (overflow_error == null ? " (no descriptor, no copy)" : copyPath != null ? " (by a copy)" : overflow_error.startsWith("fd:") ? " (by its descriptor)" : " (by its path)") + ", " + plan + " (" + (SystemClock.elapsedRealtime() - t0) + " ms)";
                    Logger3.log(msg_info);

                    // A newer request stops the job before any thumbnail work.
                    if (controller2.currentRequest != playlistId) return;

                    Bitmap icon = null;

                    // Rejected files get no thumbnail. For all others a cached picture is tried
                    // first, then the fallbacks below.
                    if (plan.mode != 5) {
                        boolean isVideo = probe != null ? probe.hasVideo : MediaFileUtil.isVideo(mime, "." + ext);
                        // thumbnailExists records whether a cached picture existed before this
                        // run, so the UI is told only about newly made ones.
                        boolean thumbnailExists = ThumbnailLoader2.cachedFile(fileUri.toString()) != null;
                        String cacheKey = fileUri.toString();
                        File cachedThumbnail = ThumbnailLoader2.cachedFile(cacheKey);
                        if (cachedThumbnail != null) icon = BitmapFactory.decodeFile(cachedThumbnail.getPath());

                        if (icon == null) {
                            long t1 = SystemClock.elapsedRealtime(); // For the thumbnail duration
                            String msg_info2 = "Android's reader";
                            // If no cached file loads, the fallbacks run in this order: Android's
                            // reader, then FFmpeg frames or cover art when an input is known, then
                            // the provider's thumbnail for videos.
                            icon = ThumbnailLoader2.loadThumbnail(controller2.activity, fileUri, isVideo, parsed);

                            if (icon == null && overflow_error != null) {
                                msg_info2 = "FFmpeg";
                                if (isVideo) {
                                    // The first frame that isn't blank, else the last one read
                                    ArrayList<Long> offsets = MediaFileUtil.frameOffsets(parsed);

                                    for (Long offset : offsets) {
                                        Bitmap frame = FFprobe.getFrame(offset, overflow_error);
                                        if (frame == null) break;

                                        // Each frame is shrunk to 16 by 16, which is 256 pixels,
                                        // and tested with isBlank. The loop stops at the first
                                        // frame that is not blank, or when a frame can't be read,
                                        // and keeps the last frame it read.
                                        Bitmap scaled = Bitmap.createScaledBitmap(frame, 16, 16, true);
                                        int[] pixels = new int[256];
                                        scaled.getPixels(pixels, 0, 16, 0, 0, 16, 16);
                                        icon = frame;

                                        if (!MediaFileUtil.isBlank(pixels)) break;
                                    }

                                    // If no frame could be read at all, the embedded cover is
                                    // tried instead.
                                    if (icon == null) icon = ThumbnailLoader2.decodeSampled(FFprobe.getCover(overflow_error));
                                } else {
                                    icon = ThumbnailLoader2.decodeSampled(FFprobe.getCover(overflow_error));
                                }
                            }

                            // The provider's thumbnail is the last fallback for videos
                            if (icon == null && isVideo) {
                                msg_info2 = "the provider's thumbnail";
                                icon = ThumbnailLoader2.loadDocumentThumbnail(controller2.activity, fileUri);
                            }

                            if (icon == null) {
                                long elapsedMs = SystemClock.elapsedRealtime() - t1;
                                Logger3.log("Picture: the file has none (" + elapsedMs + " ms)");
                            } else {
                                // A new picture is saved under the URI string, and that key is
                                // added to pendingKeys.
                                ThumbnailLoader2.saveThumbnail(cacheKey, icon);
                                ThumbnailLoader2.pendingKeys.add(cacheKey);
                                long elapsedMs = SystemClock.elapsedRealtime() - t1;
                                String info2 = "Picture: by " + msg_info2 + ", " + icon.getWidth() + "x" + icon.getHeight() + " in " + elapsedMs + " ms";

                                Logger3.log(info2);
                            }
                        }

                        if (controller2.currentRequest != playlistId) return;

                        // The UI task with code 16 is posted only for a picture that was not
                        // cached before this run.
                        if (icon != null && !thumbnailExists) {
                            controller2.activity.runOnUiThread(new PlayerActionTask2(controller2, (byte) 16));
                        }
                    }

                    if (plan.mode == 1) {
                        // The file is played as it is
                        String baseUrl = (String) plan.detail;
                        // In mode 1 the plan's format fills both format slots of the item, and its
                        // MIME type is passed next to the type from the content resolver.
                        String planMime = (String) plan.payload;

                        MediaItem2 mediaItem = new MediaItem2(uuid, displayTitle, playbackUrl, overflow_error, copyPath, baseUrl, baseUrl, parsed, mime, planMime, icon);

                        mediaItem.sourceUri = fileUri;
                        // The source is added with true at once. The conversion path instead adds
                        // with false and updates the item once its file is ready.
                        controller2.activity.playerController.addItem(mediaItem, true);
                    } else if (plan.mode == 5) {
                        // The file can't be played
                        boolean silence = probe != null;
                        // The flag passed is true when FFprobe read the file and false when it
                        // couldn't. No item is added for a rejected file.
                        controller2.activity.runOnUiThread(new PreloadTask(controller2, playlistId, silence, ext));
                        return;
                    } else {
                        // The sound is remuxed or converted into the cache folder
                        String dirString = controller2.activity.getFilesDir().toString() + "/tmp";
                        // Converted sounds share files/tmp with the private copies made above.
                        File cacheDir = new File(dirString);

                        if (cacheDir.exists()) {
                            // Keep the files of the current and new items
                            ArrayList<String> fileNames = new ArrayList<>();
                            fileNames.add(uuid);
                            // The new id and the current primary item's id are the names spared by
                            // the trim.
                            MediaItem2 primary = AppGlobals.primaryPlayer;
                            // The primary item may be null, and then only the new id is spared.
                            if (primary != null) fileNames.add(primary.id);
                            synchronized (QueueUtil.class) {
                                // Trim the cache
                                File[] files = cacheDir.listFiles();
                                if (files != null) {
                                    List<CachedFileEntry> filesFound = new ArrayList<>();

                                    for (File file : files) {
                                        String fileName = file.getName();
                                        long bytes = file.length();
                                        long accessTime = file.lastModified();
                                        filesFound.add(new CachedFileEntry(bytes, accessTime, fileName));
                                    }
                                    // Each file is described by its length, last-modified time and
                                    // name. selectForDeletion picks the names to remove from
                                    // these, sparing the names in fileNames.
                                    List<String> filesToDelete = HttpClient2.selectForDeletion(filesFound, fileNames);
                                    for (String fileName : filesToDelete) new File(cacheDir, fileName).delete();
                                    if (!filesToDelete.isEmpty())
                                        Logger3.log("Storage: " + filesToDelete.size() + " old sounds of local files deleted (the cache holds 1024 MB at most)");
                                }
                            }
                        } else {
                            cacheDir.mkdirs();
                        }

                        // Files accepted by TempFileFilter are deleted on every conversion run,
                        // after the trim.
                        File[] copies = cacheDir.listFiles(new TempFileFilter());
                        if (copies != null) {
                            for (File copy : copies) {
                                copy.delete();
                            }
                        }

                        String baseUrl = (String) plan.detail;
                        String planMime = (String) plan.payload;
                        // A non-empty stream signature is added to the id, e.g. id u and signature
                        // s give stem u-s. copyName then adds the plan's format, e.g. u-s.m4a.
                        String streamSig = controller2.streamSignature(overflow_error);
                        String stem = streamSig.isEmpty() ? uuid : String.format(Locale.US, "%s-%s", uuid, streamSig);
                        String copyName = String.format(Locale.US, "%s.%s", stem, baseUrl);

                        File localCopy = new File(cacheDir, copyName);
                        // A non-empty converted file from an earlier run is reused. Its modified
                        // time is set to now, so the trim treats it as recent.
                        if (localCopy.length() > 0) {
                            Logger3.log("Storage: its sound from the last time (" + localCopy.getName() + ")");
                            localCopy.setLastModified(System.currentTimeMillis()); // The newest files stay in the cache
                            MediaItem2 mediaItem2 = new MediaItem2(uuid, displayTitle, playbackUrl, overflow_error, localCopy, ext, baseUrl, parsed, mime, planMime, icon);
                            controller2.activity.playerController.addItem(mediaItem2, true);
                        } else {
                            // Conversion needs a path or descriptor. Without one, the job passes
                            // false to PreloadTask and stops.
                            if (overflow_error == null) {
                                controller2.activity.runOnUiThread(new PreloadTask(controller2, playlistId, false, ext));
                                return;
                            }

                            // The item is added before conversion with no file and false. The
                            // converted file, format and MIME type are filled in later through
                            // updateItem.
                            MediaItem2 mediaItem3 = new MediaItem2(uuid, displayTitle, playbackUrl, overflow_error, null, ext, null, parsed, mime, null, icon);
                            controller2.activity.playerController.addItem(mediaItem3, false);

                            controller2.errorShown = false;
                            // FFmpeg writes to a .part name such as u-s.part.m4a, which is renamed
                            // to u-s.m4a only on success.
                            File partCopy2 = new File(cacheDir, stem.concat(".part." + baseUrl));

                            int ret;
                            if (plan.mode != 2 && plan.mode != 3) {
                                // Mode 4 extracts the first audio stream, if there is one, into
                                // MP3 at 160 kbit/s.
                                ret = FFmpeg.extractAudio(new String[]{"-i", overflow_error, "-vn", "-map", "0:a:0?", "-b:a", "160k", "-f", "mp3", partCopy2.getAbsolutePath()});
                            } else {
                                // Modes 2 and 3 remux into mp4 or mp3 without converting the
                                // sound.
                                ret = FFmpeg.remuxAudio(overflow_error, partCopy2.getAbsolutePath(), plan.mode == 2 ? "mp4" : "mp3");
                                // A return of 255 is treated as cancelled and skips the retry. Any
                                // other failure while this request is current retries as an MP3
                                // conversion with mp3 names and MIME type.
                                if (ret != 0) {
                                    partCopy2.delete();
                                    // If the sound can't be copied out, it is converted
                                    if (ret != 255 && controller2.currentRequest == playlistId) {
                                        Logger3.log("Storage: its sound couldn't be copied out, it is converted");
                                        baseUrl = "mp3";
                                        localCopy = new File(cacheDir, stem.concat(".mp3"));
                                        partCopy2 = new File(cacheDir, stem.concat(".part.mp3"));
                                        ret = FFmpeg.extractAudio(new String[]{"-i", overflow_error, "-vn", "-map", "0:a:0?", "-b:a", "160k", "-f", "mp3", partCopy2.getAbsolutePath()});
                                        planMime = "audio/mpeg";
                                    }
                                }
                            }
                            // A failed rename turns success into code 1, so the partial file is
                            // deleted.
                            if (ret == 0 && !partCopy2.renameTo(localCopy)) ret = 1;
                            if (ret != 0) partCopy2.delete();

                            long elapsedMs2 = SystemClock.elapsedRealtime() - t0;
                            String info = "Storage: its sound " + (ret == 0 ? "is ready, " + (localCopy.length() / 1_024) + " KB" : ret == 255 ? "was cancelled" : "FAILED") + " after " + elapsedMs2 + " ms";
                            Logger3.log(info);

                            // A newer request ends the job without touching the item added above.
                            if (controller2.currentRequest != playlistId) return;

                            // On success the item gets the converted file, format and MIME type. A
                            // cancelled run with code 255 leaves it unchanged and posts nothing.
                            if (ret == 0) {
                                mediaItem3.file = localCopy;
                                mediaItem3.format = baseUrl;
                                mediaItem3.mimeType = planMime;
                                controller2.activity.playerController.updateItem(mediaItem3);
                            } else if (ret != 255) {
                                controller2.activity.runOnUiThread(new PreloadTask(controller2, playlistId, false, ext));
                            }
                        }
                    }
                }
                break;
            }

            // Checks whether the entry's URI still answers a query for _display_name. It passes
            // the outcome, with the target, entry and item, to OpenFileUiTask on the UI thread. A
            // null entry, an empty cursor or any exception counts as unavailable.
            case 3: {
                VideoPlaybackController controller3 = (VideoPlaybackController) owner;
                CacheEntry result2 = (CacheEntry) holder;
                Object target = key;
                VideoItem item3 = (VideoItem) item;
                MainActivity activity = controller3.activity;

                int query = 0;
                // The file is available if its display name can be read
                if (result2 != null) {
                    // try-with-resources closes the cursor, and a null cursor is allowed because
                    // it leaves query at 0.
                    try (Cursor cursor = activity.getContentResolver().query(Uri.parse(result2.uri), new String[]{"_display_name"}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) query = 1;
                    } catch (Exception ignored) { }
                }

                // The UI task gets true only when a row was read.
                activity.runOnUiThread(new OpenFileUiTask(controller3, target, query != 0, result2, item3));
                break;
            }

                // Kind 4 runs refreshZoneGroup, which clears AppGlobals.isBusy when it ends.
                case 4: refreshZoneGroup(); break;
                // Sends the opposite of the mute state in holder to the zone. The cache and the
                // room volume bar are updated only when setMute returns non-null, so a failed call
                // leaves the cached state as it was. holder must hold a non-null Boolean.
                case 5: {
                    SonosRoomAdapter adapter = (SonosRoomAdapter) owner;
                    SonosZone zone = (SonosZone) item;
                    Boolean currentMute3 = (Boolean) holder;
                    String currentUuid3 = (String) key;

                    // Toggle the mute state
                    if (zone.setMute(!currentMute3) != null) {
                        // The cache is keyed by the UUID in key, so key must name the same zone as
                        // item.
                        AppGlobals.thumbnailCache.put(currentUuid3, !currentMute3);
                        adapter.activity.updateRoomVolumeBar();
                    }
                    break;
                }

                case 6: updateGroupMembership(); break;
                case 7: selectZone(); break;
                case 8: scanZoneTopology(); break;
                case 9: publishPlaybackStates(); break;
            // Imports each picked URI. It takes a persistable read permission, derives a title
            // from the display name without its extension, reads the size and type, and creates a
            // CacheEntry with a new local id. URIs whose permission can't be taken are counted in
            // failed and skipped. The list and the count go to UiTask2 on the UI thread.
            default: {
                PlaylistController controller6 = (PlaylistController) owner;
                ArrayList<Uri> uris = (ArrayList) item;
                MainActivity main = (MainActivity) holder;
                String playlistUuid = (String) key;
                            
                ArrayList<CacheEntry> results = new ArrayList<>();
                int failed = 0;
                
                // One failed URI does not stop the loop, e.g. three URIs with one refused give two
                // entries and failed = 1.
                for (Uri uri : uris) {
                    try {
                        // Only read access is requested, and it is taken as persistable so the
                        // entry's URI can be opened again later.
                        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                        main.getContentResolver().takePersistableUriPermission(uri, flags);
                    } catch (RuntimeException ignored) {
                        // UnsupportedOperationException or SecurityException
                        failed += 1;
                        continue;
                    }

                    // Filename without its extension
                    String title = main.playbackNotifier.getDisplayName(uri);
                    // dot > 0 keeps names that start with a dot whole, e.g. .mp3 stays as it is
                    // while song.mp3 becomes song. A null or empty result becomes Storage Media.
                    int dot = title == null ? -1 : title.lastIndexOf('.');
                    if (dot > 0) title = title.substring(0, dot);
                    if (title == null || title.isEmpty()) title = "Storage Media";

                    // Below API level 29 the size is 0, matching the rule in case 2.
                    long size = Build.VERSION.SDK_INT < 29 ? 0 : main.playbackNotifier.getDuration(uri);

                    // Each entry gets a fresh id from newLocalId, so picking the same URI twice
                    // makes two entries.
                    String newUuid = PlaylistManager.newLocalId();
                    String mime = main.playbackNotifier.context.getContentResolver().getType(uri);
                    CacheEntry entry = new CacheEntry(newUuid, uri.toString(), title, size, mime, null);

                    results.add(entry);
                }

                // The playlist id from key is passed on with the results and the failure count to
                // UiTask2.
                main.runOnUiThread(new UiTask2(controller6, playlistUuid, main, results, failed));
            }
        }
    }
}
