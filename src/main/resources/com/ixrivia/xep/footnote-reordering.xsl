<?xml version="1.0"?>
<!-- Moves the footnotes the layout cannot place where they are (in a table header or footer, a block
     container, another footnote or a float: T) out of the outermost of these. Each goes, with an empty
     inline, next to the child of the nearest enclosing block (or flow, cell, list item part: C) that
     holds it: before it for a table header or footer, after it otherwise, so document order is kept.
     The inline stays in place. Copies everything else. -->
<!DOCTYPE xsl:stylesheet [
<!ENTITY T "self::fo:table-header or self::fo:table-footer or self::fo:block-container or self::fo:footnote or self::fo:float">
<!ENTITY C "parent::fo:block or parent::fo:flow or parent::fo:static-content or parent::fo:table-cell or parent::fo:list-item-label or parent::fo:list-item-body or parent::fo:table-caption">
<!ENTITY X "generate-id(ancestor::*[&T;][last()]/ancestor-or-self::*[&C;][1])">
]>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
<xsl:key name="before" match="fo:footnote[ancestor::*[&T;][last()][self::fo:table-header or self::fo:table-footer]]" use="&X;"/>
<xsl:key name="after" match="fo:footnote[ancestor::*[&T;][last()][not(self::fo:table-header or self::fo:table-footer)]]" use="&X;"/>

<xsl:template match="@*|text()|comment()|processing-instruction()"><xsl:copy/></xsl:template>

<xsl:template match="*">
  <xsl:call-template name="move"><xsl:with-param name="f" select="key('before',generate-id())"/><xsl:with-param name="k" select="'keep-with-next'"/></xsl:call-template>
  <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  <xsl:call-template name="move"><xsl:with-param name="f" select="key('after',generate-id())"/><xsl:with-param name="k" select="'keep-with-previous'"/></xsl:call-template>
</xsl:template>

<xsl:template match="fo:footnote[ancestor::*[&T;]]"><xsl:apply-templates select="fo:inline"/></xsl:template>

<!-- Footnotes f, in a block of their own unless the parent is a block -->
<xsl:template name="move">
  <xsl:param name="f"/>
  <xsl:param name="k"/>
  <xsl:choose>
    <xsl:when test="not($f)"/>
    <xsl:when test="parent::fo:block"><xsl:apply-templates select="$f" mode="m"/></xsl:when>
    <xsl:otherwise><fo:block><xsl:attribute name="{$k}">always</xsl:attribute><xsl:apply-templates select="$f" mode="m"/></fo:block></xsl:otherwise>
  </xsl:choose>
</xsl:template>

<xsl:template match="fo:footnote" mode="m"><fo:footnote><fo:inline/><xsl:apply-templates select="fo:footnote-body"/></fo:footnote></xsl:template>
</xsl:stylesheet>
