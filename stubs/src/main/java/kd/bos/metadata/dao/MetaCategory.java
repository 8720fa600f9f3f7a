// Stand-in for the platform's kd.bos.metadata.dao.MetaCategory: the parts of a form's designer metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
