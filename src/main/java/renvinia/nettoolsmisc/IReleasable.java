package renvinia.nettoolsmisc;

/**
解放 (プールへの返却など) が可能なインスタンス。
*/
interface IReleasable
{
	/**
	利用者側がインスタンスを解放できるようにする。
	*/
	void release();
}
