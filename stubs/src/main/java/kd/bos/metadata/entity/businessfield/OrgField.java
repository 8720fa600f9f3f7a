// Stand-in for the platform's kd.bos.metadata.entity.businessfield.OrgField (only its class name is used).
package kd.bos.metadata.entity.businessfield;

public class OrgField {
}
