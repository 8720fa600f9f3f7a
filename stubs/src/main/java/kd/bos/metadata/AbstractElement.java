// Stand-in for the platform's kd.bos.metadata.AbstractElement: one item of designer metadata.
package kd.bos.metadata;

import standin.Item;

public class AbstractElement extends Item {
}
