/*
 * Keeps the mapping from speaker channels, numbered from 1, to output slots, and derives which
 * channel sits at each position of a top and a bottom row. Every setChannelCount, reset and
 * addConnection call rebuilds both rows. In a rebuild, connected channels take their slot's
 * position and the remaining channels fill empty positions left to right, top row first.
 * removeByChannelIndex only edits the mapping, so the rows keep their old content until the next
 * rebuild.
 */
package valvadex.ai_google.almando_control.ui;

import android.support.annotation.Nullable;

import valvadex.ai_google.almando_control.device.WISAController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WirelessSpeakersModel {

    /**
     * Marks a free position while rows are built; it cannot clash with a channel because channels
     * are numbered from 1.
     */
    private final int EMPTY = 0;

    //Maps [ channelIndex -> slotIndex ]
    private HashMap<Integer,Integer> connections = new HashMap<>();
    private int channelCount;
    private ArrayList<Integer> topRow = new ArrayList<>(); //Holds channels in rows from left to right
    private ArrayList<Integer> bottomRow = new ArrayList<>(); //Holds channels in rows from left to right

    //Slot numbers shown in each row, from left to right
    private final int[] topSlots = new int[]{ WISAController.SLOT_FL , WISAController.SLOT_C , WISAController.SLOT_FR };
    /**
     * Array position equals row position, so a channel connected to SLOT_LFE always goes to the
     * middle of the bottom row.
     */
    private final int[] bottomSlots = new int[]{ WISAController.SLOT_SL , WISAController.SLOT_LFE , WISAController.SLOT_SR };

    public void setChannelCount(int count){
        this.channelCount = count;
        reflectModelChange();
    }

    public void reset(){
        connections.clear();
        setChannelCount(0);
    }

    public int getChannelCount(){
        return this.channelCount;
    }

    public int getConnectionCount(){
        return connections.size();
    }

    /**
     * Adds connection from given channel index to given slot number
     * @param channelIndex starts with 1 and is equal to the assigned model index for speakers and channels (used for arrangements afterwards in the UI)
     * @param slot slot number the channel is assigned to
     */
    public void addConnection(int channelIndex, int slot){
        //Drop an existing connection of this channel
        if(slotForChannel(channelIndex)!=null){
            removeByChannelIndex(channelIndex);
        }
        //Drop an existing connection to this slot
        Integer slotsChannelIndex = channelIndexForSlot(slot);
        // Any other channel already on this slot is unlinked so each slot holds at most one
        // channel; adding (3, SLOT_C) while channel 1 holds SLOT_C leaves only 3 on it.
        if(slotsChannelIndex!=null){
            removeByChannelIndex(slotsChannelIndex);
        }
        connections.put(channelIndex,slot);
        reflectModelChange();
    }

    /**
     * Does not rebuild the rows; they reflect this removal only after a later setChannelCount,
     * reset or addConnection.
     */
    public void removeByChannelIndex(int channel){
        connections.remove(channel);
    }

    @Nullable
    public Integer slotForChannel(int channelIndex){
        return connections.get(channelIndex);
    }

    /**
     * Linear scan over the map; returns null when no channel is linked to the slot.
     */
    @Nullable
    public Integer channelIndexForSlot(int slotIndex){
        for(Integer channelIndex : connections.keySet()){
            if(connections.get(channelIndex)==slotIndex){
                return channelIndex;
            }
        }
        return null;
    }

    /**
     * Returns the field list itself, which each rebuild clears and refills in place.
     */
    public ArrayList<Integer> getTopRow() {
        return topRow;
    }

    public ArrayList<Integer> getBottomRow() {
        return bottomRow;
    }

    /**
     * Builds both rows in local lists first and copies them into the fields only at the end.
     * Example: four channels with channel 2 on SLOT_C give top [1, 2, 3] and bottom [4].
     */
    private synchronized void reflectModelChange(){
        ArrayList<Integer> topRow;
        ArrayList<Integer> bottomRow;

        topRow = new ArrayList<>();
        topRow.clear();
        for(int i = 0 ; i < this.topSlots.length ; i++){
            topRow.add(EMPTY);
        }
        bottomRow = new ArrayList<Integer>();
        bottomRow.clear();
        for(int i = 0 ; i < this.bottomSlots.length ; i++){
            bottomRow.add(EMPTY);
        }

        ArrayList<Integer> availableChannels = new ArrayList<>();
        for(int i = 0 ; i < this.channelCount ; i++){
            availableChannels.add(i+1);
        }

        for(int i = 0 ; i < topSlots.length ; i++){
            Integer channel = this.channelIndexForSlot(topSlots[i]);
            if(channel!=null) {
                topRow.set(i, channel);
                availableChannels.remove(channel);
            }
        }
        for(int i = 0 ; i < bottomSlots.length ; i++){
            Integer channel = this.channelIndexForSlot(bottomSlots[i]);
            if(channel!=null) {
                bottomRow.set(i, channel);
                availableChannels.remove(channel);
            }
        }

        if(availableChannels.size()>0){
            for(int i = 0 ; i < topRow.size() ; i++){
                if(topRow.get(i)==EMPTY){
                    int channelIndex = availableChannels.get(0);
                    topRow.set(i,channelIndex);
                    // The cast makes remove drop the value rather than the element at index
                    // channelIndex.
                    availableChannels.remove((Integer)channelIndex);
                    if(availableChannels.size()==0){
                        break;
                    }
                }
            }
        }
        // The bottom row receives only the channels left over after every empty top position has
        // been filled.
        if(availableChannels.size()>0){
            for(int i = 0 ; i < bottomRow.size() ; i++){
                if(bottomRow.get(i)==EMPTY){
                    int channelIndex = availableChannels.get(0);
                    bottomRow.set(i,channelIndex);
                    availableChannels.remove((Integer)channelIndex);
                    if(availableChannels.size()==0){
                        break;
                    }
                }
            }
        }

        // Empty positions are dropped, so list positions in the public rows can differ from slot
        // positions; one channel linked to SLOT_FR yields a top row of just [1].
        this.topRow.clear();
        for(int i = 0 ; i<topRow.size() ; i++){
            if(topRow.get(i)!=EMPTY){
                this.topRow.add(topRow.get(i));
            }
        }
        this.bottomRow.clear();
        for(int i = 0 ; i<bottomRow.size() ; i++){
            if(bottomRow.get(i)!=EMPTY){
                this.bottomRow.add(bottomRow.get(i));
            }
        }
    }
}
