/*
 * Holds the parsed form of a unit blueprint as a tree of plain data objects that Jackson fills
 * from a JSON document, with the root object owning one nested object per section. Each
 * capitalized JSON key is bound to a camelCase field through @JsonProperty, and keys with no
 * matching field are skipped rather than failing the read. Every field is a reference type, so a
 * key missing from the input leaves its field null, and readers must check before unboxing. Lombok
 * supplies accessors, equals, hashCode and toString, and setters return the object so edits can be
 * chained.
 */
package com.alnofen.client.units;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Root of the tree. Because no field is final, Lombok's required-args constructor takes no
 * arguments, which gives Jackson the empty constructor it calls before assigning fields.
 */
@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnitBlueprint {
    @JsonProperty("Id")
    private String id;
    @JsonProperty("Description")
    private String description;
    @JsonProperty("StrategicIconName")
    private String strategicIconName;
    @JsonProperty("Categories")
    private List<String> categories;
    @JsonProperty("General")
    private General general;
    @JsonProperty("Economy")
    private Economy economy;
    @JsonProperty("Defense")
    private Defense defense;
    @JsonProperty("Intel")
    private Intel intel;
    @JsonProperty("Physics")
    private Physics physics;
    @JsonProperty("Air")
    private Air air;
    /**
     * Read from a JSON array under the key "Weapon", so one entry per weapon. The list stays null,
     * not empty, when the key is absent.
     */
    @JsonProperty("Weapon")
    private List<Weapon> weapon;
    @JsonProperty("Display")
    private Display display;
    @JsonProperty("Wreckage")
    private Wreckage wreckage;
    @JsonProperty("Veteran")
    private Veteran veteran;
    @JsonProperty("Buffs")
    private Buffs buffs;
    /**
     * Built from a JSON object, so each key of that object becomes a map key and its value is
     * bound as an Enhancement. A repeated key in the input leaves only one entry under that key.
     */
    @JsonProperty("Enhancements")
    private Map<String, Enhancement> enhancements;
    /**
     * Boxed Integer rather than int, so a blueprint without this key reads as null instead of 0.
     * Any sort over it has to place nulls explicitly.
     */
    @JsonProperty("BuildIconSortPriority")
    private Integer buildIconSortPriority;

    /**
     * Nested classes are static, which lets Jackson create them without an enclosing UnitBlueprint
     * instance.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class General {
        @JsonProperty("FactionName")
        private String factionName;
        @JsonProperty("Icon")
        private String icon;
        @JsonProperty("Classification")
        private String classification;
        @JsonProperty("UnitName")
        private String unitName;
    }

    /**
     * Every value is a Double, so an absent cost or rate is null and distinct from a real 0.0.
     * Arithmetic on these fields must check for null before unboxing.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Economy {
        @JsonProperty("BuildCostMass")
        private Double buildCostMass;
        @JsonProperty("BuildCostEnergy")
        private Double buildCostEnergy;
        @JsonProperty("BuildTime")
        private Double buildTime;
        @JsonProperty("BuildRate")
        private Double buildRate;
        @JsonProperty("StorageMass")
        private Double storageMass;
        @JsonProperty("StorageEnergy")
        private Double storageEnergy;
        @JsonProperty("ProductionPerSecondMass")
        private Double productionPerSecondMass;
        @JsonProperty("ProductionPerSecondEnergy")
        private Double productionPerSecondEnergy;
        @JsonProperty("MaintenanceConsumptionPerSecondEnergy")
        private Double maintenanceConsumptionPerSecondEnergy;
    }

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Defense {
        @JsonProperty("Health")
        private Double health;
        @JsonProperty("RegenRate")
        private Double regenRate;
        /**
         * Shield data sits one level down, under Defense.Shield in the JSON. A blueprint with no
         * shield leaves this reference null, not an empty Shield.
         */
        @JsonProperty("Shield")
        private Shield shield;

        /**
         * Carries the same five shield keys that Enhancement repeats at its top level. A change to
         * one list of keys is not reflected in the other.
         */
        @Data
        @Accessors(chain = true)
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Shield {
            @JsonProperty("ShieldMaxHealth")
            private Double shieldMaxHealth;
            @JsonProperty("ShieldRegenRate")
            private Double shieldRegenRate;
            @JsonProperty("ShieldSize")
            private Double shieldSize;
            @JsonProperty("ShieldRechargeTime")
            private Double shieldRechargeTime;
            @JsonProperty("ShieldRegenStartTime")
            private Double shieldRegenStartTime;
        }
    }

    /**
     * Radius values are independent nullable fields. A unit that lists only some of them gets null
     * for the rest.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Intel {
        @JsonProperty("VisionRadius")
        private Double visionRadius;
        @JsonProperty("WaterVisionRadius")
        private Double waterVisionRadius;
        @JsonProperty("RadarRadius")
        private Double radarRadius;
        @JsonProperty("SonarRadius")
        private Double sonarRadius;
    }

    /**
     * Movement values read from the "Physics" section. Each one stays null when its key is
     * missing.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Physics {
        @JsonProperty("MaxSpeed")
        private Double maxSpeed;
        @JsonProperty("TurnRate")
        private Double turnRate;
        @JsonProperty("FuelUseTime")
        private Double fuelUseTime;
        @JsonProperty("FuelRechargeRate")
        private Double fuelRechargeRate;
        @JsonProperty("Elevation")
        private Double elevation;
    }

    /**
     * Present only when the JSON has an "Air" section, so code reading these values must first
     * check that air is non-null.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Air {
        @JsonProperty("MaxAirspeed")
        private Double maxAirspeed;
        @JsonProperty("MinAirspeed")
        private Double minAirspeed;
        @JsonProperty("TurnSpeed")
        private Double turnSpeed;
        @JsonProperty("CombatTurnSpeed")
        private Double combatTurnSpeed;
        @JsonProperty("EngageDistance")
        private Double engageDistance;
    }

    /**
     * One element of the root's weapon list. Numeric fields, including counts such as
     * MuzzleSalvoSize, are typed Double, so whole-number JSON values are widened and any integer
     * logic must convert them explicitly.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Weapon {
        @JsonProperty("DisplayName")
        private String displayName;
        @JsonProperty("WeaponCategory")
        private String weaponCategory;
        @JsonProperty("DamageType")
        private String damageType;
        @JsonProperty("Damage")
        private Double damage;
        @JsonProperty("InitialDamage")
        private Double initialDamage;
        @JsonProperty("DoTPulses")
        private Double dotPulses;
        @JsonProperty("DoTTime")
        private Double dotTime;
        @JsonProperty("ProjectilesPerOnFire")
        private Double projectilesPerOnFire;
        @JsonProperty("MaxRadius")
        private Double maxRadius;
        @JsonProperty("MinRadius")
        private Double minRadius;
        @JsonProperty("DamageRadius")
        private Double damageRadius;
        @JsonProperty("RateOfFire")
        private Double rateOfFire;
        @JsonProperty("RackSalvoChargeTime")
        private Double rackSalvoChargeTime;
        @JsonProperty("RackSalvoReloadTime")
        private Double rackSalvoReloadTime;
        @JsonProperty("MuzzleSalvoDelay")
        private Double muzzleSalvoDelay;
        @JsonProperty("MuzzleVelocity")
        private Double muzzleVelocity;
        @JsonProperty("ProjectileLifetime")
        private Double projectileLifetime;
        @JsonProperty("ProjectileId")
        private String projectileId;
        @JsonProperty("NukeInnerRingRadius")
        private Double nukeInnerRingRadius;
        @JsonProperty("NukeOuterRingRadius")
        private Double nukeOuterRingRadius;
        @JsonProperty("NukeInnerRingDamage")
        private Double nukeInnerRingDamage;
        @JsonProperty("NukeOuterRingDamage")
        private Double nukeOuterRingDamage;
        @JsonProperty("BeamLifetime")
        private Double beamLifetime;
        /**
         * The flag fields in Weapon use the Boolean wrapper, so Lombok names their getters
         * getContinuousBeam and so on rather than isX, and a missing flag is null rather than
         * false.
         */
        @JsonProperty("ContinuousBeam")
        private Boolean continuousBeam;
        @JsonProperty("BeamCollisionDelay")
        private Double beamCollisionDelay;
        @JsonProperty("RackFireTogether")
        private Boolean rackFireTogether;
        @JsonProperty("ManualFire")
        private Boolean manualFire;
        @JsonProperty("MuzzleSalvoSize")
        private Double muzzleSalvoSize;
        @JsonProperty("ForceSingleFire")
        private Boolean forceSingleFire;
        @JsonProperty("NukeWeapon")
        private Boolean nukeWeapon;
        @JsonProperty("ProjectileLifetimeUsesMultiplier")
        private Double projectileLifetimeUsesMultiplier;
        /**
         * Each element wraps its own list of muzzle bone names, so the JSON shape is an array of
         * objects, each holding a "MuzzleBones" array.
         */
        @JsonProperty("RackBones")
        private List<RackBone> rackBones;
        @JsonProperty("TurretPitch")
        private Double turretPitch;
        @JsonProperty("TurretPitchRange")
        private Double turretPitchRange;
        @JsonProperty("TurretPitchSpeed")
        private Double turretPitchSpeed;
        @JsonProperty("TurretYaw")
        private Double turretYaw;
        @JsonProperty("TurretYawRange")
        private Double turretYawRange;
        @JsonProperty("TurretYawSpeed")
        private Double turretYawSpeed;
        @JsonProperty("FiringTolerance")
        private Double firingTolerance;
        @JsonProperty("FiringRandomness")
        private Double firingRandomness;
        @JsonProperty("WeaponNumber")
        private Integer weaponNumber;
    }

    /**
     * Only "MuzzleBones" is bound here. Any other keys inside a rack entry are ignored.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RackBone {
        @JsonProperty("MuzzleBones")
        private List<String> muzzleBones;
    }

    /**
     * Value type of the root's enhancement map. Slot, name and icon are strings, the numeric
     * settings are nullable Doubles, and ProjectileId is carried as a string as in Weapon.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Enhancement {
        @JsonProperty("Slot")
        private String slot;
        @JsonProperty("Name")
        private String name;
        @JsonProperty("Icon")
        private String icon;
        @JsonProperty("BuildCostMass")
        private Double buildCostMass;
        @JsonProperty("BuildCostEnergy")
        private Double buildCostEnergy;
        @JsonProperty("BuildTime")
        private Double buildTime;
        @JsonProperty("NewMaxRadius")
        private Double newMaxRadius;
        @JsonProperty("NewRateOfFire")
        private Double newRateOfFire;
        @JsonProperty("MaintenanceConsumptionPerSecondEnergy")
        private Double maintenanceConsumptionPerSecondEnergy;
        @JsonProperty("ProductionPerSecondMass")
        private Double productionPerSecondMass;
        @JsonProperty("ProductionPerSecondEnergy")
        private Double productionPerSecondEnergy;
        @JsonProperty("NewHealth")
        private Double newHealth;
        @JsonProperty("NewRegenRate")
        private Double newRegenRate;
        @JsonProperty("NewOmniRadius")
        private Double newOmniRadius;
        @JsonProperty("AdditionalDamage")
        private Double additionalDamage;
        @JsonProperty("NewDamageRadius")
        private Double newDamageRadius;
        @JsonProperty("NewBuildRate")
        private Double newBuildRate;
        /**
         * These shield fields are flat on the enhancement, not nested inside a Shield object as
         * they are under Defense. JSON that nests them here would be skipped as an unknown
         * "Shield" key.
         */
        @JsonProperty("ShieldMaxHealth")
        private Double shieldMaxHealth;
        @JsonProperty("ShieldRegenRate")
        private Double shieldRegenRate;
        @JsonProperty("ShieldSize")
        private Double shieldSize;
        @JsonProperty("ShieldRechargeTime")
        private Double shieldRechargeTime;
        @JsonProperty("ShieldRegenStartTime")
        private Double shieldRegenStartTime;
        @JsonProperty("ProjectileId")
        private String projectileId;
        /**
         * A nullable Boolean, so three states are possible: true, false, or absent as null.
         */
        @JsonProperty("RemoveEnhancements")
        private Boolean removeEnhancements;
    }

    /**
     * Only the abilities list is kept from the "Display" section, and other display keys are
     * dropped on read.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Display {
        @JsonProperty("Abilities")
        private List<String> abilities;
    }

    /**
     * Holds two multipliers read from "Wreckage". Either can be null on its own.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wreckage {
        @JsonProperty("HealthMult")
        private Double healthMult;
        @JsonProperty("MassMult")
        private Double massMult;
    }

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Veteran {
        @JsonProperty("Level1")
        private Integer level1;
        @JsonProperty("Level2")
        private Integer level2;
        @JsonProperty("Level3")
        private Integer level3;
        @JsonProperty("Level4")
        private Integer level4;
        @JsonProperty("Level5")
        private Integer level5;
    }

    /**
     * Only the "Regen" sub-object is bound from "Buffs". Other buff kinds in the JSON are ignored.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Buffs {
        @JsonProperty("Regen")
        private RegenBuffs regen;

        /**
         * Mirrors the Level1 to Level5 keys of Veteran but types them as Double, so regen values
         * may be fractional while the veteran levels above are whole numbers.
         */
        @Data
        @Accessors(chain = true)
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class RegenBuffs {
            @JsonProperty("Level1")
            private Double level1;
            @JsonProperty("Level2")
            private Double level2;
            @JsonProperty("Level3")
            private Double level3;
            @JsonProperty("Level4")
            private Double level4;
            @JsonProperty("Level5")
            private Double level5;
        }
    }
}
