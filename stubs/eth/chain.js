// Stand-in Ethereum node: a ganache chain on 127.0.0.1:8545 with deterministic accounts,
// on which the first account deploys two Token contracts; prints their addresses.
const fs = require('fs');
const ganache = require('ganache');
const solc = require('solc');

const input = { language: 'Solidity', sources: { 'Token.sol': { content: fs.readFileSync(__dirname + '/Token.sol', 'utf8') } },
	settings: { outputSelection: { '*': { '*': ['evm.bytecode.object'] } } } };
const bytecode = '0x' + JSON.parse(solc.compile(JSON.stringify(input))).contracts['Token.sol'].Token.evm.bytecode.object;

const server = ganache.server({ wallet: { deterministic: true }, logging: { quiet: true } });
server.listen(8545, '127.0.0.1', async () => {
	const [from] = await server.provider.request({ method: 'eth_accounts', params: [] });
	for (let i = 0; i < 2; i++) {
		const hash = await server.provider.request({ method: 'eth_sendTransaction', params: [{ from, data: bytecode, gas: '0x100000' }] });
		const receipt = await server.provider.request({ method: 'eth_getTransactionReceipt', params: [hash] });
		console.log('token ' + (i + 1) + ': ' + receipt.contractAddress);
	}
});
