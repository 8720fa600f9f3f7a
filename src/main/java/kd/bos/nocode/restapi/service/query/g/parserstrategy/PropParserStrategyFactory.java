/*
 * Chooses the parsing strategy for a property by its class. Eight strategies are registered once,
 * each for its property class. A lookup first tries the exact class in a cache, then searches the
 * registrations for a superclass or interface the property extends, and otherwise returns the
 * shared default strategy. Instances are shared across all callers.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;

import org.jetbrains.annotations.NotNull;

public class PropParserStrategyFactory {

  private static final PropParserStrategy DEFAULT_PARSER_STRATEGY = new DefaultPropParserStrategy();


  private static final Map<Class<? extends IDataEntityProperty>, PropParserStrategy> STRATEGY_MAP = new ConcurrentHashMap<>(
      16);

  /**
   * Starts as a copy of the registrations and grows with each resolved subclass, so later lookups
   * of that class skip the scan.
   */
  private static final Map<Class<? extends IDataEntityProperty>, PropParserStrategy> STRATEGY_MAP_CACHE = new ConcurrentHashMap<>(
      32);

  static {
    STRATEGY_MAP.put(TextProp.class, new TextPropParserStrategy());
    STRATEGY_MAP.put(DecimalProp.class, new DecimalPropParserStrategy());
    STRATEGY_MAP.put(ComboProp.class, new ComboPropParserStrategy());
    STRATEGY_MAP.put(NoCodeMulRefBillProp.class, new MulRefBillPropParserStrategy());
    STRATEGY_MAP.put(DateTimeProp.class, new DateTimePropParserStrategy());
    STRATEGY_MAP.put(PictureProp.class, new PicturePropParserStrategy());
    STRATEGY_MAP.put(RefBillProp.class, new RefBillPropParserStrategy());
    STRATEGY_MAP.put(AttachmentProp.class, new AttachmentPropParserStrategy());
    STRATEGY_MAP_CACHE.putAll(STRATEGY_MAP);
  }

  @NotNull
  public static PropParserStrategy getByProp(IDataEntityProperty type) {
    Class<? extends IDataEntityProperty> clazz = type.getClass();
    PropParserStrategy propParserStrategy = STRATEGY_MAP_CACHE.get(clazz);
    if (Objects.nonNull(propParserStrategy)) {
      return propParserStrategy;
    }

    // The first registered supertype found wins, in the map's iteration order. Classes that match
    // nothing are not cached and are rescanned on each call.
    for (Class<? extends IDataEntityProperty> keyClass : STRATEGY_MAP.keySet()) {
      if (keyClass.isAssignableFrom(clazz)) {
        propParserStrategy = STRATEGY_MAP.get(keyClass);
        STRATEGY_MAP_CACHE.put(clazz, propParserStrategy);
        return propParserStrategy;
      }
    }
    return DEFAULT_PARSER_STRATEGY;
  }

}
