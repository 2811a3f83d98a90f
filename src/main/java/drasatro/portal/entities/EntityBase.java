/*
 * Common base for stored entities: each new instance gets a random id and a creation time in the
 * Asia/Kolkata zone, and any subclass is serialised to JSON through the application's shared Gson.
 */
package drasatro.portal.entities;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.bson.codecs.pojo.annotations.BsonId;
import org.bson.types.ObjectId;

import drasatro.portal.DrasatroPortalApplication;

public abstract class EntityBase implements JsonRepresentable
{
    private static final long serialVersionUID = 3025732490829626899L;

    /**
     * Marked as the document id for the BSON POJO codec; fromRequest methods overwrite the
     * generated value with the submitted one.
     */
    @BsonId
    protected ObjectId id = null;

    protected LocalDateTime createdDate = null;

    protected RecordLoggingInfo recordLoggingInfo = null;

    protected EntityBase()
    {
        this.id = generateID();
        this.createdDate = LocalDateTime.now(ZoneId.of("Asia/Kolkata"));
    }

    /**
     * Draws a random long between the two bounds from a strong SecureRandom, treats it as a
     * millisecond timestamp and builds an ObjectId from that date. Checked failures, such as an
     * unavailable strong algorithm, are wrapped; unchecked ones are rethrown as they are.
     */
    public static ObjectId generateID()
    {
        try
        {
            SecureRandom random = SecureRandom.getInstanceStrong();
            random.setSeed(random.generateSeed(24));
            long randomDate = random.nextLong(-9223372036422775808L, 9223372036422775807L);
            Date date = new Date(randomDate);
            return new ObjectId(date);
        }
        catch (Throwable t)
        {
            throw t instanceof RuntimeException rt ? rt : new RuntimeException(t.getMessage());
        }
    }

    public ObjectId getId()
    {
        return this.id;
    }

    public void setId(ObjectId id)
    {
        this.id = id;
    }

    public void setCreatedDate(LocalDateTime createdDate)
    {
        this.createdDate = createdDate;
    }

    public LocalDateTime getCreatedDate()
    {
        return this.createdDate;
    }

    public RecordLoggingInfo getRecordLoggingInfo()
    {
        return this.recordLoggingInfo;
    }

    public void setRecordLoggingInfo(RecordLoggingInfo recordLoggingInfo)
    {
        this.recordLoggingInfo = recordLoggingInfo;
    }

    @Override
    public String toJSON()
    {
        return DrasatroPortalApplication.defaultGson().toJson(this);
    }

    /**
     * Delegates to toJSON, so logging an entity prints its JSON.
     */
    @Override
    public String toString()
    {
        return this.toJSON();
    }
}
