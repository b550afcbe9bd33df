<?xml version="1.0"?>
<!-- Rewrites the XSL 1.1 objects into XSL 1.0 and the extension elements; copies the rest. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:rx="http://www.ixrivia.com/XSL/Extensions">
<xsl:template match="@*|node()"><xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy></xsl:template>

<xsl:template match="fo:bookmark-tree"><rx:outline><xsl:apply-templates select="fo:bookmark"/></rx:outline></xsl:template>
<xsl:template match="fo:bookmark"><rx:bookmark><xsl:copy-of select="@*"/><xsl:apply-templates select="fo:bookmark-title|fo:bookmark"/></rx:bookmark></xsl:template>
<xsl:template match="fo:bookmark-title"><rx:bookmark-label><xsl:value-of select="."/></rx:bookmark-label></xsl:template>

<xsl:template match="fo:change-bar-begin|fo:change-bar-end"><xsl:element name="rx:{local-name()}" namespace="http://www.ixrivia.com/XSL/Extensions"><xsl:copy-of select="@*"/></xsl:element></xsl:template>

<!-- The separators become attributes of the page index; each key reference an index item -->
<xsl:template match="fo:index-page-citation-list">
  <rx:page-index>
    <xsl:for-each select="fo:index-page-citation-list-separator|fo:index-page-citation-range-separator">
      <xsl:attribute name="{substring-after(local-name(),'citation-')}"><xsl:value-of select="."/></xsl:attribute>
    </xsl:for-each>
    <xsl:apply-templates select="fo:index-key-reference"/>
  </rx:page-index>
</xsl:template>
<xsl:template match="fo:index-key-reference"><rx:index-item ref-key="{@ref-index-key}"/></xsl:template>
<xsl:template match="fo:index-range-begin"><rx:begin-index-range><xsl:copy-of select="@id|@index-key"/></rx:begin-index-range></xsl:template>
<xsl:template match="fo:index-range-end"><rx:end-index-range><xsl:copy-of select="@ref-id"/></rx:end-index-range></xsl:template>

<!-- A wrapper's properties go to its page sequences, its id to the first of them (unless that one has its own) -->
<xsl:template match="fo:page-sequence-wrapper"><xsl:apply-templates select="*"/></xsl:template>
<xsl:template match="fo:page-sequence-wrapper/fo:page-sequence">
  <xsl:copy><xsl:copy-of select="ancestor::fo:page-sequence-wrapper/@*[name()!='id']"/>
    <xsl:copy-of select="ancestor::fo:page-sequence-wrapper[generate-id(descendant::fo:page-sequence[1]) = generate-id(current())]/@id"/>
    <xsl:apply-templates select="@*|node()"/></xsl:copy>
</xsl:template>

<xsl:template match="fo:folio-prefix|fo:folio-suffix|fo:scaling-value-citation|fo:retrieve-table-marker|fo:flow-map">
  <xsl:message><xsl:value-of select="name()"/> (XSL 1.1) has no XSL 1.0 form and is dropped</xsl:message>
</xsl:template>
</xsl:stylesheet>
