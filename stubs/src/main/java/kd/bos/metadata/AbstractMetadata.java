// Stand-in for the platform's kd.bos.metadata.AbstractMetadata: a part of a form's designer metadata.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
