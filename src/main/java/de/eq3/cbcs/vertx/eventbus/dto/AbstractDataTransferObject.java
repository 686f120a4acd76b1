package de.eq3.cbcs.vertx.eventbus.dto;

import io.vertx.core.json.JsonObject;

/**
 * Base of every object that travels over the vert.x event bus as a {@link JsonObject}.
 * <p>
 * A subclass writes its fields in {@link #toJson()} and reads the same keys back in {@link #init(JsonObject)}; both
 * call the super method first, so a JSON document written by one class can be read by it or by any of its bases.
 */
public abstract class AbstractDataTransferObject
{
    /**
     * Initializes this object.
     *
     * @param json initialization data (e.g. an external JSON document)
     */
    public void init(JsonObject json)
    {
        // the base has no fields of its own
    }

    /**
     * Defines an (external) JSON document for this object.
     *
     * @return a new {@link JsonObject} that the subclasses fill
     */
    public JsonObject toJson()
    {
        // A fresh object on each call, so every subclass can put its keys into it without touching
        // an earlier result.
        return new JsonObject();
    }
}
