/*
 * Builds a fixed set of thing types in code and serves them from a map keyed by each type's UID
 * string. readThingTypeDescriptions ignores its argument and stores the result of every creator
 * method, forming two groups with separate binding prefixes. Each group has one bridge type, and
 * each other type names that bridge as its only supported bridge type and refers to channel types
 * under the same prefix. The lookup methods ignore the locale and read whatever the map holds.
 */
package de.eq3.eshlight.runtime;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.binding.ThingTypeProvider;
import org.eclipse.smarthome.core.thing.type.BridgeType;
import org.eclipse.smarthome.core.thing.type.ChannelDefinition;
import org.eclipse.smarthome.core.thing.type.ChannelTypeUID;
import org.eclipse.smarthome.core.thing.type.ThingType;
import org.eclipse.smarthome.core.thing.type.ThingTypeBuilder;

/**
 * {@link SimpleXMLThingTypeProvider} provides the hard-coded thing types of the
 * lightify and hue bindings.
 * 
 */
public class SimpleXMLThingTypeProvider implements ThingTypeProvider {

	/**
	 * Keyed by ThingTypeUID.getAsString(); a later put with the same key would replace the earlier
	 * type.
	 */
	private HashMap<String, ThingType> thingTypeMap = new HashMap<String, ThingType>();

	@Override
	public Collection<ThingType> getThingTypes(Locale locale) {
		// Returns the map's live values view, so types stored later show up in it.
		return thingTypeMap.values();
	}

	@Override
	public ThingType getThingType(ThingTypeUID thingTypeUID, Locale locale) {
		// Returns null for any UID that was not stored.
		if (this.thingTypeMap.containsKey(thingTypeUID.getAsString())) {
			return this.thingTypeMap.get(thingTypeUID.getAsString());
		} else {
			return null;
		}
	}

	/**
	 * Types are stored in call order; a creator that throws ends reading there, so types stored
	 * before it remain and later ones are missing.
	 */
	public void readThingTypeDescriptions(String bindingName) {
		try {
			// First group: a bridge type and six device types that all name it as their supported
			// bridge.
			ThingType thingType = createLightifyBridgeThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			thingType = createLightifyOnOffThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			thingType = createLightifyTuneableWhiteDimmerLightThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			thingType = createLightifyDimmerLightThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			thingType = createLightifyColorDimmerLightThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			thingType = createLightifyExtColorLightThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			thingType = createLightifyPlugThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			
			
			// Second group: its bridge comes from ThingTypeBuilder, and every type after it
			// carries a configuration description URI.
			thingType = createHueBridgeThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createHueColorTemperatureLightThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createHueExtendedColorLightThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createHueColorLightThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			thingType = createHueDimmablePlugThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createHueDimmableLightThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createHueOnOffPlugThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);
			
			thingType = createHueOnOffLightThingType();
			this.thingTypeMap.put(thingType.getUID().getAsString(), thingType);

			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A bridge type with no supported bridge types, channels, representation property or
	 * configuration description URI.
	 */
	private ThingType createLightifyBridgeThingType() {
		return new BridgeType(new ThingTypeUID(
				"lightify:bridge"),
		// supportedBridgeTypeUIDs
				null,
				// label
				"Label Bridge",
				// description
				"Desc Bridge",
				// channelDefinitions
				null,
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				null);
	}

	/**
	 * One switch channel, with no configuration description URI.
	 */
	private ThingType createLightifyOnOffThingType() {
		return new ThingType(new ThingTypeUID("lightify:0x0001"),
		// supportedBridgeTypeUIDs
				Arrays.asList("lightify:bridge"),
				// label
				"Label OnOff",
				// description
				"Desc OnOff",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("switch",
						new ChannelTypeUID("lightify:switch"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				null);
	}

	/**
	 * Two channels, brightness and temperature, both bound to channel types with the same prefix.
	 */
	private ThingType createLightifyTuneableWhiteDimmerLightThingType() {
		return new ThingType(new ThingTypeUID("lightify:0x0002"),
		// supportedBridgeTypeUIDs
		Arrays.asList("lightify:bridge"),
				// label
				"Label TunableWhiteDimmerLight",
				// description
				"Desc TuneableWhiteimmerLight",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("brightness",
						new ChannelTypeUID("lightify:brightness")),
						new ChannelDefinition("temperature",
								new ChannelTypeUID("lightify:temperature"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				null);
	}

	/**
	 * Only the brightness channel, with no configuration description URI.
	 */
	private ThingType createLightifyDimmerLightThingType() {
		return new ThingType(new ThingTypeUID("lightify:0x0004"),
		// supportedBridgeTypeUIDs
				Arrays.asList("lightify:bridge"),
				// label
				"Label DimmerLight",
				// description
				"Desc DimmerLight",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("brightness",
						new ChannelTypeUID("lightify:brightness"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				null);
	}

	/**
	 * Declares only the brightness channel, the same channel list as the dimmer type.
	 */
	private ThingType createLightifyColorDimmerLightThingType() {
		return new ThingType(new ThingTypeUID("lightify:0x0008"),
		// supportedBridgeTypeUIDs
				Arrays.asList("lightify:bridge"),
				// label
				"Label ColorDimmerLight",
				// description
				"Desc ColorDimmerLight",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("brightness",
						new ChannelTypeUID("lightify:brightness"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				null);
	}

	/**
	 * Brightness, color and temperature channels; it alone in its group sets a configuration
	 * description URI, and the URI constructor is why this creator declares URISyntaxException.
	 */
	private ThingType createLightifyExtColorLightThingType()
			throws IllegalArgumentException, URISyntaxException {
		return new ThingType(new ThingTypeUID("lightify:0x000A"),
		// supportedBridgeTypeUIDs
				Arrays.asList("lightify:bridge"),
				// label
				"Label ExtColorLight",
				// description
				"Desc ExtColorLight",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("brightness",
						new ChannelTypeUID("lightify:brightness")),
						new ChannelDefinition("color", new ChannelTypeUID(
								"lightify:color")),
						new ChannelDefinition("temperature",
								new ChannelTypeUID("lightify:temperature"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				new URI("thing-type:lightify:0x000A"));
	}
	
	/**
	 * Same label, description and switch channel as the 0x0001 type; only the UID differs.
	 */
	private ThingType createLightifyPlugThingType() {
		return new ThingType(new ThingTypeUID("lightify:0x0010"),
		// supportedBridgeTypeUIDs
				Arrays.asList("lightify:bridge"),
				// label
				"Label OnOff",
				// description
				"Desc OnOff",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("switch",
						new ChannelTypeUID("lightify:switch"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				null);
	}
	
	/**
	 * Built through ThingTypeBuilder with only an id, label and configuration URI; buildBridge
	 * makes it a bridge type, as supportedBridgeTypeUIDs in this group expect.
	 */
	private ThingType createHueBridgeThingType() throws URISyntaxException {
		ThingTypeBuilder thingTypeBuilder= ThingTypeBuilder.instance("hue", "bridge", "Hue Bridge");

		thingTypeBuilder.withConfigDescriptionURI(new URI("thing-type:hue:bridge"));
		
		return thingTypeBuilder.buildBridge();
	}
	
	/**
	 * Only the color_temperature channel; like every type in this group, its configuration URI is
	 * "thing-type:" followed by its UID.
	 */
	private ThingType createHueColorTemperatureLightThingType() throws IllegalArgumentException, URISyntaxException {
		return new ThingType(new ThingTypeUID("hue:0220"),
				// supportedBridgeTypeUIDs
				Arrays.asList("hue:bridge"),
				// label
				"Color Temperature Light",
				// description
				"A dimmable light with tunable color temperature.",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("color_temperature",
						new ChannelTypeUID("hue:color_temperature"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				new URI("thing-type:hue:0220"));
	}
	
	/**
	 * Two channels, color and color_temperature.
	 */
	private ThingType createHueExtendedColorLightThingType() throws IllegalArgumentException, URISyntaxException {
		return new ThingType(new ThingTypeUID("hue:0210"),
				// supportedBridgeTypeUIDs
				Arrays.asList("hue:bridge"),
				// label
				"Extended Color Light",
				// description
				"A dimmable light with changeable colors and tunable color temperature.",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("color",
						new ChannelTypeUID("hue:color")),
								new ChannelDefinition("color_temperature",
										new ChannelTypeUID("hue:color_temperature"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				new URI("thing-type:hue:0210"));
	}

	/**
	 * Only the color channel.
	 */
	private ThingType createHueColorLightThingType() throws IllegalArgumentException, URISyntaxException {
			return new ThingType(new ThingTypeUID("hue:0200"),
					// supportedBridgeTypeUIDs
					Arrays.asList("hue:bridge"),
					// label
					"Color Light",
					// description
					"A dimmable light with changeable colors.",
					// channelDefinitions
					Arrays.asList(new ChannelDefinition("color",
							new ChannelTypeUID("hue:color"))),
					// channelCategoryDefinitions
					null,
					// representationProperty
					null,
					// configDescriptionURI
					new URI("thing-type:hue:0200"));						
	}


	/**
	 * Only the brightness channel, like the dimmable light type below but with a different UID and
	 * label.
	 */
	private ThingType createHueDimmablePlugThingType() throws IllegalArgumentException, URISyntaxException {
		return new ThingType(new ThingTypeUID("hue:0110"),
				// supportedBridgeTypeUIDs
				Arrays.asList("hue:bridge"),
				// label
				"Dimmable Plug-in Unit",
				// description
				"An outlet that can be dimmed.",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("brightness",
						new ChannelTypeUID("hue:brightness"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				new URI("thing-type:hue:0110"));						
	}
	
	/**
	 * Only the brightness channel.
	 */
	private ThingType createHueDimmableLightThingType() throws IllegalArgumentException, URISyntaxException {
		return new ThingType(new ThingTypeUID("hue:0100"),
				// supportedBridgeTypeUIDs
				Arrays.asList("hue:bridge"),
				// label
				"Dimmable Light",
				// description
				"A dimmable light.",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("brightness",
						new ChannelTypeUID("hue:brightness"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				new URI("thing-type:hue:0100"));						
	}
	
	/**
	 * Only the switch channel.
	 */
	private ThingType createHueOnOffLightThingType() throws IllegalArgumentException, URISyntaxException {
		return new ThingType(new ThingTypeUID("hue:0000"),
				// supportedBridgeTypeUIDs
				Arrays.asList("hue:bridge"),
				// label
				"On/Off Light",
				// description
				"A light that could be switched on and off.",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("switch",
						new ChannelTypeUID("hue:switch"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				new URI("thing-type:hue:0000"));
	}
	
	/**
	 * Only the switch channel, like the on/off light type but with a different UID and label.
	 */
	private ThingType createHueOnOffPlugThingType() throws IllegalArgumentException, URISyntaxException {
		return new ThingType(new ThingTypeUID("hue:0010"),
				// supportedBridgeTypeUIDs
				Arrays.asList("hue:bridge"),
				// label
				"On/Off Plug-in Unit",
				// description
				"An outlet that could be switched on and off.",
				// channelDefinitions
				Arrays.asList(new ChannelDefinition("switch",
						new ChannelTypeUID("hue:switch"))),
				// channelCategoryDefinitions
				null,
				// representationProperty
				null,
				// configDescriptionURI
				new URI("thing-type:hue:0010"));
	}
	
	
}
