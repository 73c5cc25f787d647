package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Actor implements ScreenMetrics
{
    public Actor()
    {
        this.state = 0;
        this.spare = 0;
        this.lastKey = 0;
        this.repeatCount = 0;
        // -1 marks posX, posY, offset and mode as unset; the clear methods restore it.
        this.posX = -1;
        this.offset = -1;
        this.posY = -1;
        this.mode = -1;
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

    public void clearPosition()
    {
        this.posX = -1;
        this.posY = -1;
    }

    public void setPosition(int x, int y)
    {
        this.posX = x;
        this.posY = y;
    }

    /**
     * The position is always updated. repeatCount counts consecutive calls with the same key, and
     * a different key restarts it at 1.
     */
    public void track(int key, int x, int y)
    {
        this.posX = x;
        this.posY = y;

        if (key == this.lastKey)
        {
            this.repeatCount++;
        }
        else
        {
            this.lastKey = key;
            this.repeatCount = 1;
        }
    }

    public int getPosX()
    {
        return this.posX;
    }

    public int getPosY()
    {
        return this.posY;
    }

    public int getLastKey()
    {
        return this.lastKey;
    }

    public int getRepeatCount()
    {
        return this.repeatCount;
    }

    public void clearOffset()
    {
        this.offset = -1;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public int getOffset()
    {
        return this.offset;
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

    public void clearMode()
    {
        this.mode = -1;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return this.mode;
    }

    /**
     * Writes 12 bytes in a fixed order: eight single bytes, then posX and offset as shorts. load()
     * must read them in the same order. state, spare, status, statusParam and statusTurns are not
     * stored.
     */
    public void save(DataOutputStream stream)
    {
        try
        {
            stream.writeByte(this.slots[0]);
            stream.writeByte(this.slots[1]);
            stream.writeByte(this.slots[2]);
            stream.writeByte(this.posY);
            stream.writeByte(this.kind);
            stream.writeByte(this.mode);
            stream.writeByte(this.lastKey);
            stream.writeByte(this.repeatCount);
            stream.writeShort(this.posX);
            stream.writeShort(this.offset);
        }
        catch (Exception e) {}
    }

    /**
     * slots, lastKey and repeatCount come back unsigned (0..255). posY, kind and mode come back
     * signed, so -1 survives a round trip. If the stream ends early, the fields already read are
     * kept and the rest are unchanged.
     */
    public void load(DataInputStream stream)
    {
        try
        {
            this.slots[0] = stream.readUnsignedByte();
            this.slots[1] = stream.readUnsignedByte();
            this.slots[2] = stream.readUnsignedByte();
            this.posY = stream.readByte();
            this.kind = stream.readByte();
            this.mode = stream.readByte();
            this.lastKey = stream.readUnsignedByte();
            this.repeatCount = stream.readUnsignedByte();
            this.posX = stream.readShort();
            this.offset = stream.readShort();
        }
        catch (Exception e) {}
    }

    public int[] slots = null;
    public int state;
    public int spare;
    public int lastKey;
    public int repeatCount;
    public int posX;
    public int posY;
    public int offset;
    public int mode;
    public int status;
    public int statusParam;
    public int statusTurns;
    public int kind;
}
