// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv): an item grouped by the pinyin of its index field.
package me.yokeyword.indexablerv;

public interface IndexableEntity {
    String getFieldIndexBy();

    void setFieldIndexBy(String indexField);

    void setFieldPinyinIndexBy(String pinyin);
}
