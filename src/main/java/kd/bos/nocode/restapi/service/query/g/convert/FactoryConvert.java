/*
 * Picks the value converter for a filter field from the property's runtime type, trying the checks
 * in a fixed order so the first matching type wins. Reference-bill properties are first swapped
 * for their referenced id property, so they convert like that id.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;

class FactoryConvert {

  private FactoryConvert() {
  }

  protected static BaseConvert getConvert(IDataEntityProperty type, Object value) {
    if (type instanceof RefBillProp) {
      type = ((RefBillProp) type).getRefIdProp();
    }
    if (type instanceof DateTimeProp) {
      return new DateTimeConvert(type, value);
    }
    if (type instanceof LongProp) {
      return new LongConvert(type, value);
    }
    if (type instanceof BillTypeProp) {
      return new BillTypeConvert(type, value);
    }
    if (type instanceof FlexProp) {
      return new FlexConvert(type, value);
    }
    if (type instanceof BasedataProp) {
      return new BasedataConvert(type, value);
    }
    if (type instanceof DecimalProp) {
      return new DecimalConvert(type, value);
    }
    if (type instanceof MulBasedataProp) {
      // Multi-basedata properties get the long converter only when getDbType returns -5; any other
      // db type falls through to the plain BaseConvert.
      if (((MulBasedataProp) type).getDbType() == -5) {
        return new LongConvert(type, value);
      }
    }
    return new BaseConvert(type, value);
  }

}
