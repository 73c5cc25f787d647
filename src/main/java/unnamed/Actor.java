package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Actor implements ScreenMetrics
{
    public Actor()
    {
        this.state = 0;
        this.spare = 0;
        this.lastKind = 0;
        this.repeatCount = 0;
        // -1 marks unit, part, groupSlot and findKind as unset; the clear methods restore it.
        this.unit = -1;
        this.groupSlot = -1;
        this.part = -1;
        this.findKind = -1;
        this.status = 0;
        this.statusParam = 0;
        this.statusTurns = 0;
        this.kind = 0;
        this.slots = new int[3];
    }

    public void release()
    {
        // Every slot accessor throws NullPointerException after this.
        this.slots = null;
    }

    public void begin(int value)
    {
        this.slots[0] = value;
        this.slots[1] = 0;
        this.slots[2] = 0;
    }

    /**
     * index must be 0..2.
     */
    public void setSlot(int value, int index)
    {
        this.slots[index] = value;
    }

    public int getFirstSlot()
    {
        return this.slots[0];
    }

    /**
     * Each call uses up one count before testing, so a value of 0 or 1 expires on the first call.
     * After begin() the count is 0, so the first call returns true and leaves it at -1.
     */
    public boolean isExpired()
    {
        this.slots[2]--;
        return this.slots[2] <= 0;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }

    public int getKind()
    {
        return this.kind;
    }

    public boolean isFlagged()
    {
        return this.slots[1] == 1;
    }

    public void clearUnit()
    {
        this.unit = -1;
        this.part = -1;
    }

    public void setUnit(int unit, int part)
    {
        this.unit = unit;
        this.part = part;
    }

    /**
     * The unit and part are always updated. repeatCount counts consecutive calls with the same kind,
     * and a different kind restarts it at 1.
     */
    public void track(int kind, int unit, int part)
    {
        this.unit = unit;
        this.part = part;

        if (kind == this.lastKind)
        {
            this.repeatCount++;
        }
        else
        {
            this.lastKind = kind;
            this.repeatCount = 1;
        }
    }

    public int getUnit()
    {
        return this.unit;
    }

    public int getPart()
    {
        return this.part;
    }

    public int getLastKind()
    {
        return this.lastKind;
    }

    public int getRepeatCount()
    {
        return this.repeatCount;
    }

    public void clearGroupSlot()
    {
        this.groupSlot = -1;
    }

    public void setGroupSlot(int groupSlot)
    {
        this.groupSlot = groupSlot;
    }

    public int getGroupSlot()
    {
        return this.groupSlot;
    }

    public boolean isStatusActive()
    {
        return this.status != 0;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setStatusParam(int statusParam)
    {
        this.statusParam = statusParam;
    }

    public void resetStatusTurns()
    {
        this.statusTurns = 0;
    }

    public int getStatus()
    {
        return this.status;
    }

    public int getStatusParam()
    {
        return this.statusParam;
    }

    public int getStatusTurns()
    {
        return this.statusTurns;
    }

    /**
     * Only counts while a status is set. The sixth tick clears status, its parameter and the
     * counter together.
     */
    public void tickStatus()
    {
        if (!this.isStatusActive())
        {
            return;
        }

        this.statusTurns++;

        if (this.statusTurns >= 6)
        {
            this.status = 0;
            this.statusParam = 0;
            this.statusTurns = 0;
        }
    }

    public void clearFindKind()
    {
        this.findKind = -1;
    }

    public void setFindKind(int findKind)
    {
        this.findKind = findKind;
    }

    public int getFindKind()
    {
        return this.findKind;
    }

    /**
     * Writes 12 bytes in a fixed order: eight single bytes, then unit and groupSlot as shorts.
     * load() must read them in the same order. state, spare, status, statusParam and statusTurns are not
     * stored.
     */
    public void save(DataOutputStream stream)
    {
        try
        {
            stream.writeByte(this.slots[0]);
            stream.writeByte(this.slots[1]);
            stream.writeByte(this.slots[2]);
            stream.writeByte(this.part);
            stream.writeByte(this.kind);
            stream.writeByte(this.findKind);
            stream.writeByte(this.lastKind);
            stream.writeByte(this.repeatCount);
            stream.writeShort(this.unit);
            stream.writeShort(this.groupSlot);
        }
        catch (Exception e) {}
    }

    /**
     * slots, lastKind and repeatCount come back unsigned (0..255). part, kind and findKind come
     * back signed, so -1 survives a round trip. If the stream ends early, the fields already read are
     * kept and the rest are unchanged.
     */
    public void load(DataInputStream stream)
    {
        try
        {
            this.slots[0] = stream.readUnsignedByte();
            this.slots[1] = stream.readUnsignedByte();
            this.slots[2] = stream.readUnsignedByte();
            this.part = stream.readByte();
            this.kind = stream.readByte();
            this.findKind = stream.readByte();
            this.lastKind = stream.readUnsignedByte();
            this.repeatCount = stream.readUnsignedByte();
            this.unit = stream.readShort();
            this.groupSlot = stream.readShort();
        }
        catch (Exception e) {}
    }

    public int[] slots = null;
    public int state;
    public int spare;
    public int lastKind;
    public int repeatCount;
    public int unit;
    public int part;
    public int groupSlot;
    public int findKind;
    public int status;
    public int statusParam;
    public int statusTurns;
    public int kind;
}
